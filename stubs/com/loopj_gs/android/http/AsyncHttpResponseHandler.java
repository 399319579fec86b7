/*
 * Small replacement for the maker's HTTP response handler (see AsyncHttpClient): its callers
 * override nothing, so it takes nothing.
 */
package com.loopj_gs.android.http;

public class AsyncHttpResponseHandler {
}
