package com.zalvitro.androidreader.fragments;

/**
 * The article view, shown over the main page.
 */
public class ArticleFragment extends BookPagerFragment {
}
