/*
 * Plain holder for one user's socket, index, color flags, icon number and nick; toString leaves
 * out index and color.
 */
package velrerix.client;

public class User {
	public int sock;
	public int index;
	public int color;
	public int icon;
	String nick;

	User() {}
	
	User(int s, int i, int c, int ic, String n) {
		sock = s;
		index = i;
		color = c;
		icon = ic;
		nick = n;
	}
	
	public String toString() {
		return "User[sock = "+sock+", nick = "+nick+", icon = "+icon+"]";
	}
}
