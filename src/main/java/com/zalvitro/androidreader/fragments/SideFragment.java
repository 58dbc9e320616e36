package com.zalvitro.androidreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The side page in the drawer; it shows the wrapper index unless another URL was loaded first.
 */
public class SideFragment extends BookPagerFragment {

    @Override
    protected HostFragmentType getHostFragmentType() {
        return HostFragmentType.SIDE_FRAGMENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCurrentUrl().isEmpty()) {
            loadUrl("file:///android_asset/content/wrapper/index.html");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
