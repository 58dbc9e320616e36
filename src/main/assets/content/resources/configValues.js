// The app's settings, read through Rhino when no config has been pushed by the page.
// Point serverBaseUrl (and onlineEditionHost) at the server to use.
var globalConfigValues = {
    "server": "custom",
    "serverBaseUrl": "http://localhost:8080/",
    "publisherName": "reader/",
    "onlineEditionHost": "localhost",
    "isPreview": false,
    "publication": "reader",
    "enableCombinedDownloadsView": true,
    "hideOpenExternalBrowserButton": false,
    "sendUserCredentialsToInAppPages": false,
    "useStaticLoginPage": false,
    "usesPhoneView": true,
    "help-page": "help.html",
    "home-page": "home.html",
    "login-page": "login.html",
    "start-page": "start.html"
};
