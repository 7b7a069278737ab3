/*
 * Declares an empty Activity subclass that adds no behaviour of its own.
 */
package com.talnomex.conference.activity;

import android.app.Activity;

public class FacebookActivity extends Activity
{
}
