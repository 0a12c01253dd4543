package velrerix.client;

/**
 * State Object class for making it possible to handle different states
 * based on the same token.
 * 
 * the State Object has a domain and a token used to find out the specific relevance;
 * the domain defaults to "Public".
 */

public class StateObject {
	/**
	 * Any object. Only a String equal to "Public" makes isPublicState true.
	 */
	Object domain;
	Object state;
	/**
	 * Takes LOG or SHOW_JOIN_LEAVE.
	 */
	int what;

	static final int LOG = 1;
	static final int SHOW_JOIN_LEAVE = 2;
	
	StateObject(int what, Object state){
		this.domain = "Public";
		this.what = what;
		this.state = state;
	}
	
	StateObject(Object domain, int what, Object state){
		this.domain = domain;
		this.what = what;
		this.state = state;
	}
	
	boolean isPublicState() {
		// Uses equals, so any String equal to "Public" matches, not just the literal set by the
		// constructor.
		if(domain instanceof String && ((String)domain).equals("Public")){
			return true;
		} else{
			return false;
		}
	}
}
