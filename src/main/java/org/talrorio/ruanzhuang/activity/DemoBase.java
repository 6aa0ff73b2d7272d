/*
 * Base activity holding six fixed label strings for subclasses to read.
 */
package org.talrorio.ruanzhuang.activity;

import android.app.Activity;

public class DemoBase extends Activity {

	protected String[] mParties = new String[] { "方案", "活动", "订单", "评论", "好友", "收藏" };
}
