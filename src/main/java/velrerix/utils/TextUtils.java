/*
 * String helpers for padding, search-and-replace, wrapping at delimiter characters, prefixing
 * lines with a quote marker and building random alphanumeric strings. Every method is static and
 * works only on its arguments, except getQuotedString, which also reads the shared, changeable
 * quoteString prefix.
 */
package velrerix.utils;

import java.util.Random;

/**
 * <p>Title: TextUtils</p>
 * <p>Description: Some useful utility methods for text operations.</p>
 * 
 */
public class TextUtils {

    public static String quoteString = "> ";


	/**
	 * Prepends length - s.length() + 1 copies of c, so the result is length + 1 characters long;
	 * for example, "ab" with length 4 gets three pad characters. A string longer than length comes
	 * back unchanged.
	 */
	public static String prepadCharacter(String s,int length, char c){
		String padded = s;
		if(s.length()<=length){
			for(int i = length - s.length(); i >= 0; i--)
				padded = c + padded;
		}
		return padded;
	}

	public static String prepad(String s,int length){
		return prepadCharacter(s, length, ' ');
	}

	/**
	 * Appends spaces by the same count as prepadCharacter, so a string no longer than length ends
	 * up length + 1 characters long.
	 */
	public static String pad(String s,int length){
		String padded = s;
		if(s.length() <= length){
			for(int i = length - s.length(); i >= 0; i--)
				padded += " ";
		}
		return padded;
	}

    public static String findAndReplace(String s, String f, String r){
        // an empty search string would never advance the match position
        if(f.length() == 0)
            return s;
        
        String result = "";
        int lastMatchPos = 0;
        // Searching resumes just past each match, so matches never overlap: replacing "aa" in
        // "aaa" with "b" gives "ba".
        for(int matchPos = s.indexOf(f, 0); matchPos != -1; matchPos = s.indexOf(f, lastMatchPos)){
            result += (lastMatchPos == matchPos)? r : s.substring(lastMatchPos, matchPos) + r;
            lastMatchPos = matchPos + f.length();
        }
        return result + s.substring(lastMatchPos);
    }
        
            
    public static String wordWrap(String s, int columns){
        char[] space = { ' ', '\t', '-' };
        return textWrap(s, columns, space, '\n');
    }
    
    /**
     * Jumps ahead wrapColumns characters at a time, then walks back to the nearest delimiter after
     * the previous break and overwrites it with wrapChar, so the length never changes. For
     * example, "aaa bbb ccc" at 5 columns becomes "aaa\nbbb\nccc".
     */
    public static String textWrap(String s, int wrapColumns, char[] delimChars, char wrapChar){
        char[] a = s.toCharArray();
        int index = 0, prevIndex = 0;
        while(a.length - index > wrapColumns){
            boolean found = false;
            index += wrapColumns;
            while(index > prevIndex){
                for(int i = 0; i < delimChars.length; i++){
                    if(a[index] == delimChars[i]){
                        found = true;
                        break;
                    }
                }
                if(found)
                    break;
                index--;
            }
            // If no delimiter lies in reach, the walk has returned to the previous break, so the
            // break overwrites the character exactly wrapColumns past it.
            if(! found)
                index += wrapColumns;
            a[index] = wrapChar;
            prevIndex = index;
        }
        return new String(a);
    }

    /**
     * Creates a default quoted <code>String</code>.
     * 
     * @param source the String to quote
     * @return the quoted <code>String</code>.
     */
    public static String getQuotedString(String source) {
        int ei;
        int si;
        StringBuffer rSB = new StringBuffer(source.length());
        ei = 0;
        si = 0;
        // Each line, including its newline, gets the prefix, and a trailing newline adds no empty
        // quoted line; for example, "a\nb\n" becomes "> a\n> b\n".
        while ((ei = source.indexOf('\n', si)) != -1) {
                rSB.append(quoteString + source.substring(si, ei + 1));
            si = ei + 1;
        }
        if (si < source.length())
            rSB.append(quoteString + source.substring(si, source.length()));
        return rSB.toString();
    }

        
    public static String getRandomString(int letters){
        // A length of zero or less returns null rather than an empty string.
        if(letters <= 0) return null;
        Random random = new Random();
        StringBuffer sb = new StringBuffer(letters);
        int type = 0;
        for(int e = 0; e < letters; e++){
            // Each position first picks digit, lowercase or uppercase with equal chance, then a
            // value within that group, so any single digit is likelier than any single letter.
            type = random.nextInt(3);
            switch(type){
                case 0:
                    sb.append(random.nextInt(10));
                    break;
                case 1:
                    sb.append((char) ((int) 'a' + random.nextInt(26)));
                    break;
                case 2:
                    sb.append((char) ((int) 'A' + random.nextInt(26)));
                    break;
            }
        }
        return sb.toString();
    } 


}
