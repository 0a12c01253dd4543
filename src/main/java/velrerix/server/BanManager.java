package velrerix.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Every entry is a ban pattern: isAllowedIPAddress returns false for an address that matches any
 * entry.
 */
public class BanManager {

	static final String ASTERISK = String.valueOf('*');
	static final String HYPHEN = String.valueOf('-');
	static final int MIN_VALUE = 0;
	static final int MAX_VALUE = 255;
	static final int INVALID_VALUE = -1;
	static final int CORRESPONDENCE_COUNT_MAX = 4;

	/*
	 * - Support '*'  e.g.: 127.*.*.* matches from 127.0.0.0 to 127.255.255.255, so seeing all numbers as allowed;
	 *                        if [* and 140] is used, the filter regards it as [INVALID DATA]
	 * - Support '-' e.g.: from 190-200. [190-200 will be seen as allowed digit but 201-204 is out of range]
	 *                        If “-” is used, both of them must be existed. [-49 or 50- is under INVALID DATA]
	 * - Other than numbers will be marked as INVALID DATA.
	 */
	ArrayList<Object[]> addresses;
	/**
	 * Parallel to addresses. The same index names the same entry in both lists, and removal relies
	 * on that.
	 */
	ArrayList<String> stringAddresses;

	public BanManager() {
		addresses = new ArrayList<Object[]>();
		stringAddresses = new ArrayList<String>();
	}

	/**
	 * The lists are used as given, not copied, and must already be parallel.
	 */
	public BanManager(final ArrayList<Object[]> addressList, final ArrayList<String> addressStringList) {
		if(addressList != null && addressStringList != null) {
			addresses = addressList;
			stringAddresses = addressStringList;
		} else {
			throw new NullPointerException("[BanManager] Passed ArrayList objects contain null.");
		}
	}

	/**
	 * For host addresses, this method will accept following format:<br>
	 * [h].[h]h.[h]h.[h]h<br>
	 *
	 * Each [h] is a number, a '*' or a range such as 190-200.
	 *
	 * @param address
	 * @throws IllegalArgumentException
	 */
	public void addBannedHostAddress(final String address) throws IllegalArgumentException {

		// StringTokenizer skips empty tokens, so without this check "1.2.3.4." would still yield
		// four parts.
		if(address.endsWith(".")) throw new IllegalArgumentException("Not valid address representation String.");

		// Duplicates are detected only by exact text. "127.*.*.*" and "127.0-255.*.*" are both
		// accepted.
		if(stringAddresses.contains(address)) throw new IllegalArgumentException("Same data is already in the list.");

		// All four parts are parsed before anything is added, so an invalid part leaves both lists
		// unchanged.
		String[] addressParts = separateHostAddress(address);

		if(addressParts.length == CORRESPONDENCE_COUNT_MAX) {
			Object[] ipas = new Object[CORRESPONDENCE_COUNT_MAX];
			ipas[0] = parseStringAddressToIntArray(addressParts[0]);
			ipas[1] = parseStringAddressToIntArray(addressParts[1]);
			ipas[2] = parseStringAddressToIntArray(addressParts[2]);
			ipas[3] = parseStringAddressToIntArray(addressParts[3]);

			synchronized(addresses) {
				addresses.add(ipas);
			}
			synchronized(stringAddresses) {
				stringAddresses.add(address);
			}
		} else {
			throw new IllegalArgumentException("Not valid address representation String.");
		}

	}

	/**
	 * [h].[h]h.[h]h.[h]h
	 *
	 * @param firstPart
	 * @param secondPart
	 * @param thirdPart
	 * @param fourthPart
	 * @throws IllegalArgumentException
	 */
	public void addBannedIPAddress(final String firstPart, final String secondPart,
									final String thirdPart, final String fourthPart) throws IllegalArgumentException {

		String combinedString = firstPart+"."+secondPart+"."+thirdPart+"."+fourthPart;

		if(stringAddresses.contains(combinedString)) throw new IllegalArgumentException("Same data is already in the list.");

		Object[] ipas = new Object[CORRESPONDENCE_COUNT_MAX];
		ipas[0] = parseStringAddressToIntArray(firstPart);
		ipas[1] = parseStringAddressToIntArray(secondPart);
		ipas[2] = parseStringAddressToIntArray(thirdPart);
		ipas[3] = parseStringAddressToIntArray(fourthPart);

		synchronized(addresses) {
			addresses.add(ipas);
		}
		synchronized(stringAddresses) {
			stringAddresses.add(combinedString);
		}

	}

	/**
	 * Removes the same index from both lists. An out-of-range index throws after nothing has been
	 * removed.
	 */
	public void removeBannedIPAddress(final int index) {
		synchronized(addresses) {
			addresses.remove(index);
		}
		synchronized(stringAddresses) {
			stringAddresses.remove(index);
		}
	}

	/**
	 * [h].[h]h.[h]h.[h]h
	 *
	 * @param host
	 * @return
	 * @throws UnknownHostException
	 */
	public boolean isAllowedHost(final String host) throws UnknownHostException {
		// Only dotted IPv4 text is accepted later. An IPv6 result throws IllegalArgumentException
		// from divideStringAddressToInt.
		return isAllowedIPAddress(InetAddress.getByName(host).getHostAddress());
	}

	//disallowed if returned false
	private boolean isAllowedIPAddressWithLock(final String address) {
		//转换
		int[] ipas = divideStringAddressToInt(address);
		//preparing
		Iterator<Object[]> ite = addresses.iterator();
		Object[] ipaParts = null;
		int[] tempIPAs = null;
		int correspondenceCount = 0;
		//check existance of the ip
		while(ite.hasNext()) {
			ipaParts = ite.next();

			if(ipaParts.length != ipas.length) {
				throw new IllegalArgumentException("IP address int[] length is not match. There may be a program issue.");
			}

			for(int i = 0; i < ipas.length; i++) {
				tempIPAs = (int[])ipaParts[i];
				switch(tempIPAs.length) {
					case 0:
						throw new IllegalArgumentException("Unsupported decision object was detected.");
					case 1:
						if(tempIPAs[0] == ipas[i]) {
							correspondenceCount++;
						} else {
							correspondenceCount = INVALID_VALUE;
						}
						break;
					case 2:
						// A reversed range such as 200-190 can never match.
						if(tempIPAs[0] <= ipas[i] && tempIPAs[1] >= ipas[i]) {
							correspondenceCount++;
						} else {
							correspondenceCount = INVALID_VALUE;
						}
						break;
					default:
						throw new IllegalArgumentException("Unsupported decision object was detected.");
				}
				//easy optimization
				if(correspondenceCount == INVALID_VALUE) break;
			}

			// All four octets matched, so the address is banned.
			if(correspondenceCount >= CORRESPONDENCE_COUNT_MAX) return false; //在禁止清单内

			//reset count
			correspondenceCount = 0;
		}

		return true; //没有发现在禁止清单内
	}

	public boolean isAllowedIPAddress(final String address) throws IllegalArgumentException {
		synchronized(addresses) {
			return isAllowedIPAddressWithLock(address);
		}

	}

	/**
	 * This method separates host address to 4 parts.<br>
	 * <br>
	 * [h].[h]h.[h]h.[h]h
	 *
	 * @param address
	 * @return
	 * @throws IllegalArgumentException
	 */
	String[] separateHostAddress(String address) throws IllegalArgumentException {
		StringTokenizer st = new StringTokenizer(address, ".");
		if(st.countTokens() != 4) throw new IllegalArgumentException("Not valid address representation String.");

		String[] ipaStrings = new String[4];

		for(int i = 0; i < ipaStrings.length; i++) {
			ipaStrings[i] = st.nextToken();
		}

		return ipaStrings;
	}

	/**
	 * Requires exactly four decimal parts, each from 0 to 255.
	 */
	int[] divideStringAddressToInt(String address) throws IllegalArgumentException {
		StringTokenizer st = new StringTokenizer(address, ".");
		if(st.countTokens() != 4) throw new IllegalArgumentException("Not an IP address String.");

		int[] ipas = new int[4];

		try {
			for(int i = 0; i < ipas.length; i++) {
				ipas[i] = Integer.parseInt(st.nextToken());
				if(isInRange(ipas[i]) == false) throw new IllegalArgumentException("Not an IP address String.");
			}
		} catch(NumberFormatException e) {
			throw e;
		}

		return ipas;
	}

	/**
	 * Maps a number to {n}, "*" to {0, 255}, and "a-b" to {a, b}. Example: "-5" parses as -5,
	 * fails the range check, and then reaches the hyphen branch with an empty start, which throws.
	 */
	int[] parseStringAddressToIntArray(final String address) throws IllegalArgumentException {
		try {
			int ipp = Integer.parseInt(address);

			if(isInRange(ipp) == false)
				throw new NumberFormatException("An IP address part is out of range.");

			return new int[]{ipp};

		} catch(NumberFormatException e) {
			//再び
		}
		/*
		 * 大丈夫彼は数字では無いです。
		 * [-] か [*] のどちらかでね。
		 */

		if(address.equals(ASTERISK)) { //* using
            return new int[]{MIN_VALUE, MAX_VALUE};
		}

		int hi = address.indexOf(HYPHEN);
		if(hi != -1) {
			/*
			 * 82-160 って言う風に 。
			 */
			String start = address.substring(0, hi);
			if(start.equals("")) throw new IllegalArgumentException("There is no start value.");
			int sint = 0;
			try {
				sint = Integer.parseInt(start);
				if(isInRange(sint) == false) throw new IllegalArgumentException("The start value is not in the range");
			} catch(NumberFormatException e) {
				throw e;
			}

			String end = address.substring(hi+1);
			if(end.equals("")) throw new IllegalArgumentException("There is no end value.");
			int eint = 0;
			try {
				eint = Integer.parseInt(end);
				if(isInRange(eint) == false) throw new IllegalArgumentException("The end value is not in the range");
			} catch(NumberFormatException e) {
				throw e;
			}

			return new int[]{sint, eint};
		}

		throw new IllegalArgumentException("Unsupported format value.");
	}

	/**
	 * Inclusive, from 0 to 255.
	 */
	boolean isInRange(final int value) {
		if(value < MIN_VALUE || value > MAX_VALUE) return false;
		return true;
	}

	/**
	 * Returns the live list, so a caller's changes directly affect matching.
	 */
	public ArrayList<Object[]> getAddressList() {
		return addresses;
	}

	public ArrayList<String> getAddressLabelList() {
		return stringAddresses;
	}
}
