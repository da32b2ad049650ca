/*
 * Gives the news plugin's screens one shared base that adds nothing to BasePluginActivity.
 */
package com.mellatra.plugin.news;

import com.mellatra.core.activity.BasePluginActivity;

public class BaseActivity extends BasePluginActivity {

}
