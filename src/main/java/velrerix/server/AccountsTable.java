/*
 * Keeps the server's account table in step with a colon-separated text file, one account per line.
 * load parses every line into an HLProtocol.AccountInfo keyed by login and swaps the result in
 * only if the whole file parsed; on a bad line it logs, keeps the old table and shuts a running
 * server down. write emits the same line format, so its output loads back. hasChanged saves and
 * then records the file time, so checkModified, which reloads when that time differs, does not
 * reload the server's own save.
 */
package velrerix.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import velrerix.crypto.UnixCrypt;
import velrerix.hotline.HLProtocol;
import velrerix.hotline.HLServer;
import velrerix.hotline.HLServerAccountsTable;
import velrerix.utils.DebuggerOutput;

public class AccountsTable extends HLServerAccountsTable  {
	
	HLProtocol hlp;
    File accountsFile;
    /**
     * File modification time seen at the last load or save; it starts at 0, so an existing file is
     * reloaded by the first checkModified unless load has run.
     */
    long lastModified;
	
	public AccountsTable(HLServer h, File file) {
		super(h);
        this.hlp=new HLProtocol();
        this.accountsFile=file;
	}
        
    public void hasChanged() {
        write(accountsFile);
        lastModified=accountsFile.lastModified();
    }
    
    public void checkModified() {
            if(accountsFile.lastModified()!=lastModified) {
                hls.log("Accounts file "+accountsFile.toString()+" changed, reloading.");
                load();
            }
    }
    
    public void load() {
        load(accountsFile);
        lastModified=accountsFile.lastModified(); //always get the actual time after reloading.
    }
    
    
	public void load(InputStream in) {
        
        // Lines are collected here first so that a failure midway leaves the live table untouched.
        Hashtable tempTable = new Hashtable();
        
        LineNumberReader lr = null;
        
        try {
            //this will leave behind unclosed streams.
            lr = new LineNumberReader(new InputStreamReader(in, hls.getEncoding()));
            
            String line = lr.readLine();
                        
            //5: login:nick:privileges:password:homedir
            while(line!=null) {
                
                // Counts the colons after the first character: for "a:b:c:d" the search finds 1,
                // 3, 5 then -1, leaving nc = 3.
                int nc = -1;
                int colonPos = 0;
                while(colonPos!=-1) {
                    colonPos=line.indexOf(':',colonPos+1);
                    nc++;
                }
                
                // At least three colons are needed for login, nick, privileges and password; an
                // empty line gives nc = 0 and so aborts the whole load.
                if(nc<=2) throw new RuntimeException("Format invalid"); //will be passed to the next catch clause.
                
                int offset = 0; //offset into the line String
                
                String login = line.substring(offset,line.indexOf(':'));
                offset += login.length() + 1; //plus one because of colon
                
                String nick = line.substring(offset,line.indexOf(':',offset));
                offset += nick.length() + 1;
                
                String privsAsString = line.substring(offset,line.indexOf(':',offset));
                offset += privsAsString.length() + 1;
                
                String password;
                String homedir = null;
                
                // With four or more colons the homedir is everything after the fourth one, so it
                // may itself contain colons; a blank homedir becomes null.
                if(nc > 3) { //both password and homedir
                    password = line.substring(offset,line.indexOf(':',offset));
                    offset += password.length() + 1;
                    homedir = line.substring(offset);
                    if(homedir.trim().equals("")) homedir = null;
                } else {
                    password = line.substring(offset);
                }
                
                // An empty password field is replaced by the UnixCrypt result for these arguments,
                // so no account is stored with an empty password.
                if(password.equals("")) {
                    password = UnixCrypt.crypt("aa","");
                }
                
                // A non-numeric field throws NumberFormatException, whose message carries the bad
                // text into the first handler.
                long privileges = Long.parseLong(privsAsString);

                // A login seen twice keeps the later line's account.
                tempTable.put(login,hlp.new
                    AccountInfo(login,nick,password,privileges,homedir));

                DebuggerOutput.debug(
                        "AccountsTable.parseAccountsFile: login = "+login+
                        ", nick = "+nick+
                        ", password = "+"***"+
                        ", privileges = "+privileges+
                        ", homedir = "+homedir);

                line = lr.readLine();
            }
        
        } catch(NumberFormatException e) {
            // Nulling the table skips the swap below, so the previously loaded accounts stay in
            // effect; shutdown happens only while the server runs, so a bad file at startup is
            // just logged.
            tempTable = null;
            
            String error = "Accounts file "+accountsFile+
                " has invalid privilege field '"+e.getMessage()+"'";
            
            // getLineNumber counts the lines read so far, which is the number of the line that
            // failed.
            if(lr!=null) error+=" at line "+lr.getLineNumber();
            
            error+=".";
            
            hls.log(error);
            
            if(hls.isServerRunning()) {
                hls.shutdown(error);
            }
            
        } catch(Exception e) {
            
            tempTable = null;
            
            String error = "Accounts file "+accountsFile+
                " has invalid format";
            
            if(lr!=null) error+=" at line "+lr.getLineNumber();

            error+=".";
            
            hls.log(error);
            
            if(hls.isServerRunning()) {
                hls.shutdown(error);
            }
            
        }
        
        
        if(tempTable!=null) {
            // The old table object is emptied before the reference changes, so any other holder of
            // it sees no accounts.
            table.clear();
            table=tempTable;
        }
    
    }
    
    
    public void write() {
        write(accountsFile);
    }
    
	/**
	 * Each account becomes login:nick:privileges:password, plus :homedir only when set, ended by
	 * the platform line separator and encoded as load reads it; order follows the Hashtable's
	 * enumeration.
	 */
	public void write(OutputStream out) {
        
        try {
            DebuggerOutput.debug("AccountsTable.write: writing");
            Enumeration en = table.elements();
            HLProtocol.AccountInfo account;
            while(en.hasMoreElements()){
                
                account = (HLProtocol.AccountInfo)en.nextElement();
                
                String line = account.login + ":" +
                    account.nick+ ":" +
                    account.privileges + ":" +
                    account.password;
                
                if(account.homeDirectory!=null)
                    line += ":" + account.homeDirectory;
                
                line += System.getProperty("line.separator");
                
                out.write(line.getBytes(hls.getEncoding()));
            
            }
        } catch (IOException ie) {
        }
        
    }

}
