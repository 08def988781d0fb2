/*
 * Holds a new version's URL and forced or needed update flags.
 */
package org.cocos2dx.lua;

public class UpdateInfo {

	public String		updateUrl;						//新版的地址
	public boolean 		bMustUpdate = false;			//是否强制更新的标志
	public boolean      bNeedUpdate = false;           //是否需要更新的标志

}
