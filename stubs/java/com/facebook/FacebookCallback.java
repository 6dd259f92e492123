// Stand-in for the Facebook SDK's FacebookCallback (not served): the result callback the app implements.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
