/*
 * Names each client sound event as a string constant, and SOUND_NAME_LIST gathers all fourteen in
 * declaration order so callers can walk every sound name.
 */
package velrerix.client;

public interface SoundNameList {

	public static final String SOUND_LOGIN = "login";
	public static final String SOUND_USER_JOIN = "userjoin";
	public static final String SOUND_USER_LEAVE = "userleave";
	public static final String SOUND_RECEIVE_MESSAGE = "receivemsg";
	public static final String SOUND_RECEIVE_CHAT = "receivechat";
	public static final String SOUND_ERROR = "error";
	public static final String SOUND_FILE_DOWNLOAD_DONE = "filedone";
	public static final String SOUND_RECEIVE_NEWS_POST = "receivenewspost";
	public static final String SOUND_CLICK_ITEM = "clickitem";
	public static final String SOUND_FLIP_TAB = "fliptab";
	public static final String SOUND_USERNAMECHANGE = "usernamechange";
	public static final String SOUND_INVITEPVCHAT = "invitation"; 
	public static final String SOUND_FLIP_TAB2 = "fliptab2";
	public static final String SOUND_FILE_CLICK = "filesclic";
	
	/**
	 * A new constant is left out of this array unless it is also appended here; the array order
	 * follows the declarations above.
	 */
	public static final String[] SOUND_NAME_LIST = { SOUND_LOGIN,
																									SOUND_USER_JOIN,
																									SOUND_USER_LEAVE,
																									SOUND_RECEIVE_MESSAGE,
																									SOUND_RECEIVE_CHAT,
																									SOUND_ERROR,
																									SOUND_FILE_DOWNLOAD_DONE,
																									SOUND_RECEIVE_NEWS_POST,
																									SOUND_CLICK_ITEM,
																									SOUND_FLIP_TAB,
																									SOUND_USERNAMECHANGE,
																									SOUND_INVITEPVCHAT,
																									SOUND_FLIP_TAB2,
																									SOUND_FILE_CLICK };
}
