package velrerix.hotline;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import velrerix.client.Machine;
import velrerix.client.Main;
import velrerix.macfiles.MacFile;
import velrerix.macfiles.SplitMacFile;
import velrerix.macfiles.Transferrer;
import velrerix.utils.DebuggerOutput;
import velrerix.utils.MacFileUtils;
import velrerix.utils.ToArrayConverters;

/**
 * This class dispatches packets received from the server for the HLClient class.
 * For each task, an appropriate dispatcher method is called which converts the
 * data components of a packet into objects of a more useful format.  The results
 * of a dispatcher method are also saved into the HLTask object, which can be
 * retrieved later.
 * 
 * In addition, each client is called with the data converted by the dispatcher
 * method.
 * 
 */
public class HLClientDispatcher {
	
	// fields
	
	/** Dispatcher needs this */
	HLProtocol hlp;
	
	/** main HLClient class */
	HLClient hlc;

	/**
	 * This starts true, so a server that sends no agreement leaves the client accepted.
	 */
	boolean agreementAccepted = true;
	boolean agreementAborted = false;
	boolean agreementReceived = false;
	boolean waitingAgree;
	boolean waitNoTimeLimit;
	
	/**
	 * Overloaded constructor.
	 */
	HLClientDispatcher(HLClient h) {
		// This shares the client's protocol object and its encoding.
		hlc = h;
		hlp = hlc.getHLProtocol();
	}
	
	/**
	 * Overloaded constructor.
	 */
	HLClientDispatcher(HLClient h, String encoding) {
		// This builds a separate protocol object that uses the given encoding.
		hlc = h;
		hlp = new HLProtocol(encoding);
	}
	
	/**
	 * Dispatch a packet at the appropriate method.  The header's ID field
	 * determines this routing.
	 * 
	 * @param packet The packet to dispatch.
	 */
	public void dispatch(HLProtocol.Packet packet) {
		// Every exception is caught here, so a packet that fails to decode, or a listener that
		// throws, never propagates to the caller of dispatch().
		try {
			switch (packet.header.id) {
			case 65536:
				dispatchTask(packet);
				break;
			// Ids 104 and 355 both go to dispatchMessage, and 354 goes to dispatchAccountInfo
			// without being tied to a task.
			case 104:
				dispatchMessage(packet);
				break; 
			case 301:
				dispatchUserChange(packet);
				break;
			case 302:
				dispatchUserLeave(packet);
				break;
			case 102:
				dispatchNewsPost(packet);
				break;
			case 354:
				dispatchAccountInfo(packet);
				break;
			case 355:
				dispatchMessage(packet);
				break;
			case 109:
				dispatchAgreement(packet);
				break;
			case 211:
			    dispatchTransferQueuePos(packet);
			    break;
			case 106:
			    dispatchChat(packet);
			    break;
			case 113:
			    dispatchPrivateChatInvite(packet);
			    break;
			case 119:
			    dispatchPrivateChatSubject(packet);
			    break;
			case 118:
			    dispatchPrivateChatUserLeave(packet);
			    break;
			case 117:
			    dispatchPrivateChatUserChange(packet);
			    break;
			default:
				DebuggerOutput.debug("dispatch: unknown header type: 0x" + Integer.toHexString(packet.header.id));
			    break;
			}
			
		} catch (java.io.IOException e) {
		    DebuggerOutput.stackTrace(e);
		} catch (HLTaskNotFoundException e) {
		    DebuggerOutput.stackTrace(e);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	void dispatchPrivateChatUserChange(HLProtocol.Packet packet) throws IOException {
	    int pcref = 0;
	    int sock = 0;
	    byte[] nick = new byte[0];
	    int icon = 0;
	    int color = 0;
	    
	    while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 114:
                    pcref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 103:
                    sock = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 102:
                    nick = dh.data;
                    break;
                case 112:
                    color = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 104:
                    icon = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                default:
                    // ignore
                    break;
            }
	    }

	    Enumeration en = hlc.hle.elements();
	    while (en.hasMoreElements()) {
	        ((HLClientListener)en.nextElement()).
	            handlePrivateChatUserChange(pcref, sock, new String(nick, hlc.encoding), icon, color);
	    }
        System.out.println(nick);
	    return;
	}
	
	void dispatchPrivateChatUserLeave(HLProtocol.Packet packet) throws IOException {
	    int pcref = 0;
	    int sock = 0;
	    
	    while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 114:
                    pcref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 103:
                    sock = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                default:
                    // ignore other cases
                    break;
            }
	    }
	    
	    Enumeration en = hlc.hle.elements();
	    while (en.hasMoreElements()) {
	        ((HLClientListener)en.nextElement()).handlePrivateChatUserLeave(pcref,sock);
	    }
	    return;
	}
	
	void dispatchPrivateChatSubject(HLProtocol.Packet packet) throws IOException {
	    int pcref = 0;
	    byte[] subject = new byte[0];
	    
	    while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 114:
                    pcref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 115:
                    subject = dh.data;
                    break;
                default:
                    // ignore other cases
                    break;
            }
	    }

	    Enumeration en = hlc.hle.elements();
	    while (en.hasMoreElements()) {
	        ((HLClientListener)en.nextElement()).handlePrivateChatSubject(pcref, new String(subject, hlc.encoding));
	    }
	    return;
	}
	
	void dispatchPrivateChatInvite(HLProtocol.Packet packet) throws IOException {
	    int pcref = 0;
	    int sock = 0;
	    byte[] nick = new byte[0];
	    
	    while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 114:
                    pcref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 103:
                    sock = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 102:
                    nick = dh.data;
                    break;
                default:
                    // ignore other cases
                    break;
            }
	    }

	    if (nick != null) {
		    Enumeration en = hlc.hle.elements();
		    while (en.hasMoreElements()) {
		        ((HLClientListener)en.nextElement()).handlePrivateChatInvite(pcref, sock, new String(nick, hlc.encoding));
		    }
	    }
	    return;
	}
	
	Object dispatchPrivateChatCreate(HLProtocol.Packet packet) throws IOException {
	    int sock = 0;
	    byte[] nick = new byte[0];
	    int pcref = 0;
	    int icon = 0;
	    int color = 0;
	    
	    while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 103:
                    sock = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 102:
                    nick = dh.data;
                    break;
                case 104:
                    icon = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 112:
                    color = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 114:
                    pcref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                default:
                    DebuggerOutput.debug("dispatchPrivateChatCreate: unknown dh type: " + dh.type);
                    break;
            }
	    }
	    
	    DebuggerOutput.debug("calling listener for private chat create");
	    Enumeration en = hlc.hle.elements();
	    while (en.hasMoreElements()) {
	        ((HLClientListener)en.nextElement()).handlePrivateChatCreate(pcref, sock, new String(nick, hlc.encoding), icon, color);
	    }
	    return null;
	}
	
	Object dispatchPrivateChatJoin(HLProtocol.Packet packet) throws IOException {
	    Vector userV = new Vector();
	    
	    while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 300:
                    // Unlike the file and user lists, this keeps arrival order.
                    userV.addElement((HLProtocol.UserListComponent)dh);
                    break;
                default:
                    DebuggerOutput.debug("dispatchPrivateChatJoin: unknown dh type: " + dh.type);
                    break;
            }
	    }
	    
	    HLProtocol.UserListComponent[] users = new HLProtocol.UserListComponent[userV.size()];
	    for (int i = 0; i < userV.size(); i++) {
	        users[i] = (HLProtocol.UserListComponent)userV.elementAt(i);
	    }
	    userV.removeAllElements();
	    
	    Enumeration en = hlc.hle.elements();
	    while (en.hasMoreElements()) {
	        ((HLClientListener)en.nextElement()).handlePrivateChatJoin(packet.header.trans, users);
	    }
	    return users;
	}
	
	void dispatchChat(HLProtocol.Packet packet) throws IOException {
	    byte[] msg = new byte[0];
	    int pcref = 0;
	    
        while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 101:
                    msg = dh.data;
                    break;
                case 114:
                    pcref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                default:
                    // ignore other cases
                    break;
            }
	    }
 
	    if (msg != null) {
	        // A pcref of 0 means public chat. Any other value routes the text to the private chat
	        // with that reference.
	        if (pcref == 0) {
			    Enumeration en = hlc.hle.elements();
			    while (en.hasMoreElements()) {
					HLClientListener cl = (HLClientListener)en.nextElement();
					String text = new String(msg, hlc.encoding);
					cl.handleChat(text);
					// Each listener gets handleChat first, then handleVer if the text contains
					// "<ver>".
					if (text.indexOf("<ver>") != -1) {
						cl.handleVer();
					}
				}
	        } else {
			    Enumeration en = hlc.hle.elements();
			    while (en.hasMoreElements()) {
			        ((HLClientListener)en.nextElement()).handlePrivateChat(pcref, new String(msg, hlc.encoding));
			    }
	        }
	    }
	}
	
	void dispatchMessage(HLProtocol.Packet packet) throws IOException {
		byte[] msg = new byte[0];
		byte[] nick = null; // no nick means an administrator message
		int sock = 0;

		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
			case 101:
				msg = dh.data;
				break;
			case 102:
				nick = dh.data;
				break;
			case 103:
				sock = ToArrayConverters.byteArrayToInt(dh.data);
				break;
			default:
				DebuggerOutput.debug("dispatchMessage: unknown dh.type: 0x" + Integer.toHexString(dh.type));
				break;
			}
		}

		// A missing nick means an administrator message. A missing text component gives an empty
		// string.
		if (nick == null) {
			Enumeration en = hlc.hle.elements();
			while (en.hasMoreElements()) {
				HLClientListener cl = (HLClientListener)en.nextElement();
				cl.handleAdministratorMessage(new String(msg, hlc.encoding));
			}

		} else {
			Enumeration en = hlc.hle.elements();
			while (en.hasMoreElements()) {
				HLClientListener cl = (HLClientListener)en.nextElement();
				cl.handleMessage(sock, new String(nick, hlc.encoding), new String(msg, hlc.encoding));
			}
		}
	}
	
	/** update queue position of a pending transfer */
	void dispatchTransferQueuePos(HLProtocol.Packet packet) throws IOException {
	    // -1 marks a missing value. Listeners are called only when both the ref and the position
	    // arrived.
	    int ref = -1;
	    int queuepos = -1;
	    
        while (packet.hasMoreComponents()) {
            HLProtocol.DataComponent dh = packet.nextComponent();
            
            switch (dh.type) {
                case 107:
                    ref = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                case 116:
                    queuepos = ToArrayConverters.byteArrayToInt(dh.data);
                    break;
                default:
                    // ignore other cases
                    break;
            }
	    }
	    
		if (ref != -1 && queuepos != -1) {
		    Enumeration en = hlc.hle.elements();
		    while (en.hasMoreElements()) {
		        ((HLClientListener)en.nextElement()).handleTransferQueuePosition(ref, queuepos);
		    }
		}
	}
	
	/** download a file. made the return type Object for consistency, as all
	 * other methods return Objects to HLTask.
	 */
	Object dispatchFileGet(HLProtocol.Packet packet) throws IOException {
		long size = 0;
		long fileSize = 0;
		int ref = 0;
		int queuepos = -1;
		Socket xfsocket = null;
		DataInputStream xfinput;
		DataOutputStream xfoutput;
		Transferrer transferrer = null;
		PipedOutputStream outputPipe = null;
		
		/* get transfer information */
		while (packet.hasMoreComponents()) {
		    HLProtocol.DataComponent dh = packet.nextComponent();
		    switch (dh.type) {
		        case 107:
		            ref = ToArrayConverters.byteArrayToInt(dh.data);
		            break;
		        case 108:
		            size = ToArrayConverters.byteArrayToInt(dh.data);
		            break;
		        case 116:
		            queuepos = ToArrayConverters.byteArrayToInt(dh.data);
		            break;
		        case 207:
		            fileSize = ToArrayConverters.byteArrayToInt(dh.data);
		            break;
		        default:
		            // ignore other cases
		            break;
		    }
		}
		
		/*
		 * handle some errors that happen very early on here. During the rest of
		 * the transfer, any errors must send the meter to stopMeterWithError.
		 */
		
		/* get the corresponding HLTransfer object from the client */
        Transfer xf = hlc.getTransfer(packet.header.trans);
        // This is thrown before the try, so no meter is started or stopped and the finally below
        // does not run for an unknown transfer.
        if (xf == null) {
            throw new IOException("Invalid transfer ID " + packet.header.trans);
        }
		
		try {
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: creating Transferrer");
		    transferrer = new Transferrer(packet.header.trans, ref, xf.meter);
	
		    /* forkOrFile 2: the data is piped into the transfer's input pipe instead of a local file */
		    if (xf.forkOrFile == 2) {
		        DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: creating output pipe");
		        outputPipe = new PipedOutputStream ();
		        // The pipe is connected before the meter starts, so whoever reads xf.inputPipe can
		        // do so as soon as data flows.
		        xf.inputPipe.connect (outputPipe);
		    }
		    
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: starting Meter");
		    xf.meter.startMeter(transferrer, ref, xf.name, size);
		    
		    // A queue position, if present, is reported to listeners before the transfer socket is
		    // opened.
		    if (queuepos != -1) {
		        DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: got queuepos = " + queuepos +
		        	", calling handleTransferQueuePosition");
		        Enumeration en = hlc.hle.elements();
		        while (en.hasMoreElements()) {
		            ((HLClientListener)en.nextElement()).handleTransferQueuePosition(ref, queuepos);
		        }
		    }
		    
		    
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: opening transfer socket");
		    // File data travels on a separate connection to the server port plus one, for example
		    // 5500 for a server on 5500 gives 5501.
		    xfsocket = new Socket (hlc.getHost(), hlc.getPort() + 1);
		    transferrer.setBufferSize(xfsocket.getReceiveBufferSize());
		    
		    xfoutput = new DataOutputStream (
		        new BufferedOutputStream (
		            xfsocket.getOutputStream()));
		    
		    xfinput = new DataInputStream (xfsocket.getInputStream());
		    
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: setting up Transferrer");
		    transferrer.setDataInputStream(xfinput);
		    transferrer.setDataOutputStream(xfoutput);
		    
		    HLProtocol.FileTransferHeader fth = hlp.new FileTransferHeader(ref, 0L);
		    // The header is sent with a length of 0. It identifies the transfer by ref before any
		    // reply is read.
		    fth.write(xfoutput);
		    
		    /* read in the FFO so we know how to deal with the stream.
		     * when the data is piped (forkOrFile 2) the FFO is not read.
		     */
		    HLProtocol.FileTransferInfo fti = null;
		    if (xf.forkOrFile != 2) {
			    fti = hlp.new FileTransferInfo(xfinput);
			    
			    // Header metadata is written only when the local data fork is empty, that is on a
			    // fresh download rather than a resume. For split files it is written only when
			    // Toggle.CreateMetaInfoFile is set, and any failure there is ignored.
			    if (xf.local.getDataSize() == 0) {
			    	if (xf.local instanceof SplitMacFile) {
			    		try {
			    	    	if (Main.rlo.getBooleanProperty("Toggle.CreateMetaInfoFile")) {
			    	    		writeFileTransferInfo(xf.local, fti);
			    	    	}
			    		} catch (Exception e) {
			    			
			    		}
			    	} else {
		    			writeFileTransferInfo(xf.local, fti);
			    	}
		    	}
	  
		    }
		    
		    // will contain lengths of chunks
		    byte[] l = null;
		    
		    if (xf.forkOrFile != 2) {
			    l = new byte[8];
			    // Each fork header read here matches the 16-byte layout dispatchFilePut writes:
			    // 4-byte fork name, 4-byte compression field, then an 8-byte length. Skipping 8
			    // bytes lands on the length. For example, "DATA", 0, 3000 yields size = 3000,
			    // which replaces the value taken from component 108.
			    xfinput.skipBytes(8);
			    xfinput.readFully(l, 0, 8);
			    size = ToArrayConverters.byteArrayToLong(l);
			    
			    /* seek to the end of the data fork so that received data is appended */
			    xf.local.getDataFork().seek(xf.local.getDataFork().size());
		    }
		    
		    DataOutput output;
		    if (xf.forkOrFile != 2) {
		        output = xf.local.getDataFork().getDataOutput();
		    } else {
		        output = new DataOutputStream (outputPipe);
		    }
		    
		    // transfer data fork
		    try {
		        DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: transferring data fork ...");
		        transferrer.transferDataFork(xfinput, output, size);
		    } catch (InterruptedException e) {
		    	// These rethrow into the outer handlers. The finally still records the bytes
		    	// written and closes the fork first.
		    	throw e;
        	} catch (IOException e) {
        		throw e;
		    } finally {
		    	if (xf.forkOrFile != 2) {
		    		DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: closing data fork.");
		    		// The size is updated in a finally block, so bytes written before a failure
		    		// still count. A later resume can then seek past them.
		    		xf.local.setDataSize(xf.local.getDataSize() +
		    		        transferrer.getDataBytesWritten());
		    		xf.local.getDataFork().close();
		    	}
		    }
		    
		    // fti is null in pipe mode (forkOrFile 2), so each use of fti is guarded by this same
		    // test.
		    if (xf.forkOrFile != 2) {
		        size = 0;
			    // A resource fork header is read only when the info reports three blocks.
			    // Otherwise size stays 0 and the resource fork is opened, sought and closed with
			    // nothing transferred.
			    if (fti.numberOfBlocks == 3) {
			        // resource fork exists, find length
			        xfinput.skipBytes(8);
			        // This reuses the 8-byte buffer allocated for the data fork length.
			        xfinput.readFully(l, 0, 8);
			        size = ToArrayConverters.byteArrayToLong(l);
			    }
			    
			    /* seek to the end of the resource fork so that received data is appended */
			    xf.local.getResourceFork().seek(xf.local.getResourceFork().size());
			    
			    // transfer resource fork
			    try {
			        DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: transferring resource fork");
			        transferrer.transferResourceFork(xfinput,
			            xf.local.getResourceFork().getDataOutput(), size);
			    } catch (InterruptedException e) {
			    	throw e;
			    } catch (IOException e) {
			    	throw e;
			    } finally {
		            DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: closing resource fork");
		            xf.local.setResourceSize(xf.local.getResourceSize()
		    		        + transferrer.getResourceBytesWritten());
		            xf.local.getResourceFork().close();
			    }
			}
		    
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: stopping meter");
		    // The meter is stopped normally only after both forks finished without an exception.
		    xf.meter.stopMeter(ref);

		    if (xf.forkOrFile != 2) {
			    MacFileUtils.setFileTypeAndCreator(
			        xf.local.getFile(),
			        fti.fileType.getBytes(hlc.encoding),
			        fti.fileCreator.getBytes(hlc.encoding));
		    }
		} catch (InterruptedException e) {
		    // An interrupted download does not stop the meter here. Only the cleanup in finally
		    // runs.
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: caught InterruptedException");
		} catch (SocketException e) {
		    DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: caught SocketException: "
		        + e.getMessage());
		    // An error is reported only when the transfer was not interrupted through the
		    // Transferrer. A user-cancelled transfer that breaks the socket is therefore not shown
		    // as a failure.
		    if (! transferrer.interrupted) {
		        xf.meter.stopMeterWithError(ref, e);
		    }
		} catch (IOException e) {
            DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: caught IOException: "
                + e.toString());
            if (! transferrer.interrupted) {
                xf.meter.stopMeterWithError(ref, e);
            }
		} finally {
		    try {
		    	DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: in final block");
		        // Flushing and closing the pipe lets the reading side see end of stream. It
		        // happens even after an error.
		        if (outputPipe != null) {
		            outputPipe.flush();
		            outputPipe.close();
		        }
				// cleanup runs only for file-backed transfers, and before the socket is closed.
				if (xf.forkOrFile != 2 && xf.local != null) {
					xf.local.cleanup();
				}
                if (xfsocket != null) {
                	DebuggerOutput.debug("dispatchFileGet[" + packet.header.trans + "]: closing socket");
                    xfsocket.close();
                }
		    } catch (java.io.IOException e) {
		        // absorb
		    }
		}
		return null;
	}

	private void writeFileTransferInfo(MacFile local, HLProtocol.FileTransferInfo fti) throws IOException {
		local.writeHeader(fti.fileName, fti.fileType, fti.fileCreator, fti.fileComment, fti.creationDate, fti.modificationDate, fti.finderFlags);
	}
	
	/** upload a file. made the return type Object for consistency, as
	 * all other methods return Objects to HLTask.
	 * 
	 * the data fork is sent first, then the resource fork; each resumes
	 * from the offsets given in the server's resume component.
	 * 
	 */
	Object dispatchFilePut(HLProtocol.Packet packet) throws IOException {
		int size = 0;
		int ref = 0;

		HLProtocol.ResumeTransferComponent rflt = hlp.new ResumeTransferComponent();
		
		/* get transfer information */
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();

			switch (dh.type) {
			case 107:
				ref = ToArrayConverters.byteArrayToInt(dh.data);
				break;
			case 203:
			    rflt = (HLProtocol.ResumeTransferComponent)dh;
			    break;
			default:
				DebuggerOutput.debug("dispatchFilePut: unknown dh.type: " + dh.type);
				break;
			}
		}

		Transferrer transferrer = null;
		DataOutputStream xfoutput = null;
		
		/* get the corresponding HLTransfer object from the client */
        Transfer xf = hlc.getTransfer(packet.header.trans);
        if (xf == null) {
            throw new IOException("Invalid transaction ID " + packet.header.trans);
        }
		
		Socket xfsocket = null;
		
		// The resume offsets are taken from the DATA and MACR entries. When the packet has no 203
		// component, the freshly built component rflt supplies them.
		long rflt_data_size = ((Long)rflt.chunks.get("DATA")).longValue();
		long rflt_macr_size = ((Long)rflt.chunks.get("MACR")).longValue();
		
		// This is the number of bytes still to send per fork. For example, a 5000-byte local data
		// fork with 2000 bytes already on the server gives 3000, read from offset 2000.
		long dataRemaining = xf.local_data_size - rflt_data_size;
		long rsrcRemaining = xf.local_rsrc_size - rflt_macr_size;
		
		DebuggerOutput.debug("dispatchFilePut [rflt_data_size]: " + rflt_data_size);
		DebuggerOutput.debug("dispatchFilePut [rflt_macr_size]: " + rflt_macr_size);
		DebuggerOutput.debug("dispatchFilePut [dataRemaining]: " + dataRemaining);
		DebuggerOutput.debug("dispatchFilePut [rsrcRemaining]: " + rsrcRemaining);
		
		// A negative remainder means the server claims more than the local file holds. The upload
		// is refused before any socket is opened or the meter is started.
		if (dataRemaining < 0 || rsrcRemaining < 0) {
		    throw new IOException("Attempt to resume beyond end of file");
		}
		
		try {
		    /* get ready for the transfer; set up streams,
		     * socket, transferrer, meter, etc.
		     */
		    
		     transferrer = new Transferrer(packet.header.trans, ref, xf.meter);
		    
			// initialize, start meter
			xf.meter.startMeter(transferrer, ref, xf.local.getFile().getName(), dataRemaining + rsrcRemaining);
		
			xfsocket = new Socket(hlc.getHost(), hlc.getPort()+1);	
			transferrer.setBufferSize(xfsocket.getSendBufferSize());
		
			xfoutput = new DataOutputStream(xfsocket.getOutputStream());
			DataInputStream xfinput = new DataInputStream(xfsocket.getInputStream());
			transferrer.setDataInputStream(xfinput);
			transferrer.setDataOutputStream(xfoutput);
		    
		    HLProtocol.FileTransferInfo fti = hlp.new FileTransferInfo(
		        xf.local.getFile().getName(),
		        xf.local.getType(),
		        xf.local.getCreator(),
		        xf.local.getComment(),
		        xf.local.getCreationDate(),
		        xf.local.getModificationDate(),
		        xf.local.getFinderFlags());
		        
		    
			/* write file transfer header */
			HLProtocol.FileTransferHeader fth =
			    hlp.new FileTransferHeader(ref, 16L + (dataRemaining + rsrcRemaining + fti.data.length));
			
			// The declared total is 16 plus both remaining fork lengths plus the encoded file
			// info. For example, 3000 + 200 + 100 gives 3316.
			fth.write(xfoutput);
			
			/* write the FFO */
			fti.write(xfoutput);

			// The header and file info are flushed together before any fork header is written.
			xfoutput.flush();
			
			// The data fork header is always sent, since the server always reads it; a resource
			// fork with nothing remaining gets no header at all.
			if (dataRemaining >= 0) {
			    // write fork header for data fork
			    xfoutput.write(new String("DATA").getBytes(hlc.encoding));
			    // The fork header is 16 bytes: the 4-byte name, a 4-byte compression field (always
			    // 0 here) and an 8-byte length.
			    xfoutput.writeInt(0); // compression
			    xfoutput.writeLong(dataRemaining);
			    xfoutput.flush();
			}

			/* transfer data fork */
			if (dataRemaining > 0) {
			    // Reading starts at the server's offset, so only the missing tail of the fork is
			    // sent.
			    xf.local.getDataFork().seek(rflt_data_size);
			    transferrer.transferDataFork(
			    	xf.local.getDataFork().getDataInput(), xfoutput, dataRemaining);	
			}
			
			if (rsrcRemaining > 0) {
			    // write fork header for resource fork
			    xfoutput.write(new String("MACR").getBytes(hlc.encoding));
			    xfoutput.writeInt(0); // compression
			    xfoutput.writeLong(rsrcRemaining);
			    xfoutput.flush();
			    
			    // The resource fork resumes from its own offset, independent of the data fork.
			    xf.local.getResourceFork().seek(rflt_macr_size);
			    transferrer.transferResourceFork(
			        xf.local.getResourceFork().getDataInput(), xfoutput, rsrcRemaining);
			}

			// The meter is stopped normally only if both forks went through. Errors go to
			// stopMeterWithError, and an interruption leaves it untouched.
			xf.meter.stopMeter(ref);
		} catch (InterruptedException e) {
		    // transfer was interrupted; just clean up
		} catch (SocketException e) {
		    DebuggerOutput.debug("dispatchFilePut[" + packet.header.trans + "]: caught SocketException: "
		        + e.getMessage());
		    xf.meter.stopMeterWithError(ref, e);
		} catch (IOException e) { 
		    DebuggerOutput.debug("dispatchFilePut[" + packet.header.trans + "]: caught IOException: "
		        + e.getMessage());
		    xf.meter.stopMeterWithError(ref, e);
		} finally {
		    try {
		        // The output stream is closed before the socket, so any buffered bytes are pushed
		        // out first.
		        if (xfoutput != null) {
		            xfoutput.close();
		        }
		        if (xfsocket != null) {
		            xfsocket.close();
		        }
		    } catch (IOException e) {
		        // absorb
		    }
		}
		return null;
	}
	
	/**
	 * Dispatch a list of file data received for the user's currently visible directory
	 * 
	 * @param packet The packet of file data received.
	 * @return is an HLProtocol.FileListComponent[] of the data in the packet.
	 */
	Object dispatchFileList(HLProtocol.Packet packet) throws IOException {
		
		Vector fileV = new Vector();
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
			
			switch (dh.type) {
				case 200:
					// Inserting at index 0 reverses the order. Components A, B, C arrive as the
					// array C, B, A.
					fileV.insertElementAt((HLProtocol.FileListComponent)dh, 0);
					break;
				default:
					break; // ignore other cases
			}
		}
		
		HLProtocol.FileListComponent[] files = new HLProtocol.FileListComponent[fileV.size()];
		for (int i = 0; i < fileV.size(); i++) {
			files[i] = (HLProtocol.FileListComponent)fileV.elementAt(i);
		}
		fileV.removeAllElements();
		

		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleFileList(packet.header.trans, files);
		}
		
		return files;
	}
	
	Object dispatchNewsBundleList(HLProtocol.Packet packet) throws IOException {
		Vector listVector = new Vector();
		
		while (packet.hasMoreComponents()) {
			
			HLProtocol.NewsBundleListComponent entry = 
				(HLProtocol.NewsBundleListComponent)packet.nextComponent();
			
			switch (entry.type) {
				case 323:
					listVector.addElement(entry);
					break;
				default:
					break;
			}
		}
		
		HLProtocol.NewsBundleListComponent[] bundles = 
			new HLProtocol.NewsBundleListComponent[listVector.size()];
		
		for (int i = 0; i < listVector.size(); i++) {
			bundles[i] = (HLProtocol.NewsBundleListComponent)listVector.elementAt(i);
		}
		
		listVector = null;
		
		return bundles;
	}
	
	/**
	 * Dispatch a packet that may contain a list of news threads.
	 * The first component of the packet is returned as is.
	 * 
	 * @param packet The packet that holds the news thread list component.
	 * @return the packet's first component, containing the news thread list. 
	 */
	protected Object dispatchNewsThreadList(HLProtocol.Packet packet) throws IOException {
		// Only the first component is taken, and any further components are left unread.
		return packet.nextComponent();
	}
	
	/**
	 * Dispatch a packet that contains the text contents of a news post.
	 * 
	 * @param packet is a HLProtocol Packet containing the text String to extract.
	 * @return article is a String containing the news post's text contents.
	 */
	protected Object dispatchNewsArticle(HLProtocol.Packet packet) throws IOException {
		String article = null;
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dc = packet.nextComponent();
			
			switch (dc.type) {
			case 333:
				article = ((HLProtocol.NewsArticleComponent)dc).article;
				break;
			default:
				DebuggerOutput.debug("dispatchNewsArticle: Unsupported dc.type: " + dc.type);
				break;
			}
		}
		
		// This is the text of the last component 333, or null when none arrived.
		return article;
	}
	
	/**
	 * Dispatch a packet to the appropriate task handling routine.
	 *
	 * @param packet The packet to dispatch.
	 * @throws HLTaskNotFoundException Thrown if corresponding task has been disposed.
	 */
	void dispatchTask(HLProtocol.Packet packet) throws IOException, HLTaskNotFoundException {
	    // Routing below uses the stored task's type, not the packet header id. A missing task
	    // surfaces as HLTaskNotFoundException, which dispatch() logs.
	    HLTask task = hlc.getTask(packet.header.trans);
	    HLProtocol.DataComponent dh;
	    Object resultValue = null; // result obtained from the dispatch methods below.
	    
	    try {
		    if (packet.header.isError == 1) { // some sort of error occurred
	
				// This is the text reported when an error packet carries no component 100. When
				// several such components arrive, the last one wins.
				String error = new String("Unspecified error.");
	
				while (packet.hasMoreComponents()) {
					dh = packet.nextComponent();
	
					switch (dh.type) {
					case 100:
						error = new String(dh.data, hlc.encoding);
						break;
					default:
						break;
					}
				}
	
			    resultValue = error;
	
		    } else {
		        switch (task.type) {


			    case 101:
			    	resultValue = dispatchNews(packet);
			    	break;
			    	
		        case 107:
			        // Login stores nothing, so the task data stays null.
			        dispatchLogin(packet);
			        break;
		        case 200:
			        resultValue = dispatchFileList(packet);
			        break;
		        case 202:
			        resultValue = dispatchFileGet(packet);
			        break;
		        case 203:
			        resultValue = dispatchFilePut(packet);
			        break;
		        case 206:
			        resultValue = dispatchFileInfo(packet);
			        break;
		        case 300:
			        resultValue = dispatchUserList(packet);
			        break;
		        case 303:
			        resultValue = dispatchUserInfo(packet);
			        break;
		        case 370:
		        	resultValue = dispatchNewsBundleList(packet);
		        	break;
		        case 371:
		        	resultValue = dispatchNewsThreadList(packet);
		        	break;
		        case 400:
		        	resultValue = dispatchNewsArticle(packet);
		        	break;
		        case 112:
		            resultValue = dispatchPrivateChatCreate(packet);
		            break;
		        case 115:
		            resultValue = dispatchPrivateChatJoin(packet);
		            break;
		        case 352:
		            resultValue = dispatchAccountInfo(packet);
		            break;
		        default:
		    	    DebuggerOutput.debug("dispatchTask[" + packet.header.trans + "] task [" + packet.header.trans +
		    	    	"] undispatched: " + task);
		        	break;
		        }
		    }
	    } finally {
		    // This block runs even when a sub-dispatcher throws. In that case a non-error packet
		    // stores null as the task data, and listeners still receive handleTaskComplete.
		    if (packet.header.isError == 1) {
			    // On an error packet resultValue is always the String built above, so this cast
			    // holds.
			    task.setError(new HLTaskErrorException((String)resultValue));
		    } else {
		        task.setData(resultValue);
		    }
		    
		    // The result or error is stored on the task before disposal and before the listeners
		    // run, so a caller reading the task never sees it disposed while still empty.
		    // Listeners are told about completion only after the task may already have been
		    // disposed.
		    if (task.disposeWhenReceived) {
		        DebuggerOutput.debug("dispatchTask: task[" + packet.header.trans + "]: disposing task ...");
		        hlc.disposeTask(packet.header.trans);
		    }
		    
		    if (packet.header.isError == 1) { // report error, if error.
			    Enumeration en = hlc.hle.elements();
			    while (en.hasMoreElements()) {
			        ((HLClientListener)en.nextElement()).handleTaskError(packet.header.trans, (String)resultValue);
			    }
			    
		    } else { // notify clients that the task completed
		    	Enumeration en = hlc.hle.elements();
			    while (en.hasMoreElements()) {
			        ((HLClientListener)en.nextElement()).handleTaskComplete(packet.header.trans);
			    }
		    }
			DebuggerOutput.debug("dispatchTask: task[" + packet.header.trans + "]: dispatcher done.");
	    }
	}
	
	/**
	 * Dispatch a packet that may contain information about a file.
	 * 
	 * @param packet is the packet to dispatch.  It may contain the file icon component.
	 * @return hlp.new FileInfo is an HLProtocol.FileInfo object that contains the info.
	 */
	Object dispatchFileInfo(HLProtocol.Packet packet) throws IOException {
	
		byte[] icon = new byte[0];
		byte[] type = new byte[0];
		byte[] creator = new byte[0];
		byte[] name = new byte[0];
		byte[] comment = new byte[0];
		long size = 0;
		// Missing dates default to the time this method runs, and missing text fields become empty
		// strings.
		Calendar created = Calendar.getInstance();
		Calendar modified = Calendar.getInstance();
	
		while (packet.hasMoreComponents()) {
		    HLProtocol.DataComponent dh = packet.nextComponent();
			
			switch (dh.type) {
			
			case 201:
				name = dh.data;
				break;
			case 205:
				type = dh.data;
				break;
			case 206:
				creator = dh.data;
				break;
			case 207:
				size = ToArrayConverters.byteArrayToLong(dh.data);
				break;
			case 213:
				icon = dh.data;
				break;
			case 208:
				created = ((HLProtocol.DateComponent)dh).date;
				break;
			case 209:
				modified = ((HLProtocol.DateComponent)dh).date;
				break;
			case 210:
				comment = dh.data;
				break;
		    default:
				break;
		    }
		}
		
		HLProtocol.FileInfo info = hlp.new FileInfo();
		info.icon = new String(icon, hlc.encoding);
		info.type = new String(type, hlc.encoding);
		info.creator = new String(creator, hlc.encoding);
		info.name = new String(name, hlc.encoding);
		info.comment = new String(comment, hlc.encoding);
		info.size = size;
		info.created = created;
		info.modified = modified;
		
		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleFileInfo(packet.header.trans, info);
		}
		
		return info;
	}
	
	/**
	 * Dispatch a packet that may contain account information.
	 * 
	 * @param packet is the packet to dispatch.
	 * @return an HLProtocol.AccountInfo object that contains the account info.
	 */
	Object dispatchAccountInfo(HLProtocol.Packet packet) throws IOException {
	
		byte[] nick = new byte[0];
		byte[] password = new byte[0];
		byte[] login = new byte[0];
		long access = 0;
		
		while (packet.hasMoreComponents()) {
		    HLProtocol.DataComponent dh = packet.nextComponent();
		    
		    // Components without data are skipped, so the matching fields keep their empty
		    // defaults.
		    if (dh.data == null) { // some components carry no data
		    } else {
			    switch (dh.type) {
			    
			    case 105:
			        // Login and password arrive inverted and are reversed with HLProtocol.invert
			        // before decoding.
			        login =  HLProtocol.invert(dh.data);
			        break;
			    case 102:
			    	nick = dh.data;
			    	break;
				case 106:
					password = HLProtocol.invert(dh.data);
					break;
				case 110:
					// The access value is read from the byte-swapped data.
					access = ToArrayConverters.byteArrayToLong(
							ToArrayConverters.swapByteArray(dh.data));
					break;
			    default:
					break;
			    }
		    }
		}
		
		HLProtocol.AccountInfo account = 
		    hlp.new AccountInfo(
		    	new String(login, hlc.encoding),
		        new String(nick, hlc.encoding),
				new String(password, hlc.encoding),
				access, null);
		
		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleAccountInfo(packet.header.trans, account);
		}
		
		return account;
	}
	
	/**
	 * Dispatch a packet that may contain a list of users.
	 * The user list data in the packet is stored in an array of UserListComponents
	 * and then returned.
	 * 
	 * @param packet The packet that possibly contains user list components.
	 * @return users is an array of HLProtocol.UserListComponent objects that
	 * contain the user list. 
	 */
	Object dispatchUserList(HLProtocol.Packet packet) throws IOException {
		
		Vector userV = new Vector();
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
			
			switch (dh.type) {
				case 300:
					// As in dispatchFileList, the users end up in reverse arrival order.
					userV.insertElementAt((HLProtocol.UserListComponent)dh,0);
					break;
				default:
					break; // ignore other cases
			}
		}
		
		HLProtocol.UserListComponent[] users = new HLProtocol.UserListComponent[userV.size()];
		for (int i = 0; i < userV.size(); i++) {
			users[i] = (HLProtocol.UserListComponent)userV.elementAt(i);
		}
		userV.removeAllElements();
		

		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleUserList(packet.header.trans, users);
		}
		
		return users;
	}
	
	/**
	 * Dispatch a packet that may contain user information.
	 * The user info data in the packet is stored in a String
	 * and then returned.
	 * 
	 * @param packet The packet that possibly contains the user info text.
	 * @return userinfo is a String of the user info. 
	 */
	Object dispatchUserInfo(HLProtocol.Packet packet) throws IOException {
		
		String userinfo = null;
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
			
			switch (dh.type) {
				case 101:
					userinfo = new String(dh.data, hlc.encoding);
					break;
				default:
					break; // ignore other cases
			}
		}
		
		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleUserInfo(packet.header.trans, userinfo);
		}
		return userinfo;
	}
	
	/**
	 * Dispatch a packet that contains a user change.
	 * 
	 * @param packet The Packet that contains user info components:  socket ID, icon ID, nickname and color.
	 */
	void dispatchUserChange(HLProtocol.Packet packet) throws IOException {
		// Missing fields default to 0 and an empty nick.
		int sock = 0, icon = 0, color = 0;
		byte[] nick = new byte[0];
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
	
			switch (dh.type) {
			case 103:
				sock = ToArrayConverters.byteArrayToInt(dh.data);
				break;
			case 104:
				icon = ToArrayConverters.byteArrayToInt(dh.data);
				break;
			case 102:
				nick = dh.data;
				break;
			case 112:
				color = ToArrayConverters.byteArrayToInt(dh.data);
			default:
				break; // ignore other cases
			}
		}
	    
		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleUserChange(sock, new String(nick, hlc.encoding), icon, color);
		}
	}
	
	/**
	 * Dispatch a packet that contains a user leave.
	 * 
	 * @param packet The Packet that contains the socket ID of the leaving user.
	 */
	void dispatchUserLeave(HLProtocol.Packet packet) throws IOException {
		int sock = 0;
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
	
			switch (dh.type) {
			case 103:
				sock = ToArrayConverters.byteArrayToInt(dh.data);
				break;
			default:
				break; // ignore other cases
			}
		}
		
		Enumeration en = hlc.hle.elements();
		while (en.hasMoreElements()) {
			((HLClientListener)en.nextElement()).handleUserLeave(sock);
		}
	}
	
	/** 
	 * Dispatch a packet that may contain a news post.
	 * 
	 * @param packet The packet that contains the news post DataComponent.
	 * @throws UnsupportedEncodingException Thrown if the client's encoding is unsupported.
	 */
	void dispatchNewsPost(HLProtocol.Packet packet) throws IOException {
		String post = null;
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
	
			switch (dh.type) {
			case 101:
				post = new String(dh.data, hlc.encoding);
				break;
			default:
				break;
			}
		}

		// Without a component 101, no listener is called.
		if (post != null) {
			Enumeration en = hlc.hle.elements();
			while (en.hasMoreElements()) {
				((HLClientListener)en.nextElement()).handleNewsPost(post);
			}
		}

	}
	
	/** 
	 * Dispatch a packet that may contain the news text.
	 * 
	 * @param packet The packet that contains the news DataComponent.
	 * @throws UnsupportedEncodingException Thrown if the client's encoding is unsupported.
	 */
	Object dispatchNews(HLProtocol.Packet packet) throws IOException {
		String news = null;
		
		while (packet.hasMoreComponents()) {
			HLProtocol.DataComponent dh = packet.nextComponent();
	
			switch (dh.type) {
			case 101:
				news = new String(dh.data, hlc.encoding);
				break;
			default:
				break;
			}
		}

		// Listeners are skipped when no text component arrived. The task still receives null.
		if (news != null) {
			Enumeration en = hlc.hle.elements();
			while (en.hasMoreElements()) {
				((HLClientListener)en.nextElement()).handleNews(packet.header.trans, news);
			}
		}
		
		return news;

	}
	
	synchronized void waitForAgreement() throws InterruptedException {
	    // An abort is checked before and after waiting, so a caller never proceeds past an aborted
	    // agreement.
	    if (agreementAborted) {
	        throw new InterruptedException("agreement aborted");
	    }

        DebuggerOutput.debug("HLClientDispatcher: waiting for agreement ...");
	    if (!agreementReceived && ! agreementAborted) {
	        waitingAgree = true;
	        // The thread blocks only while waitNoTimeLimit is set, which happens when agreement
	        // text (component 101) arrives and is cleared in notifyAgreementReceived. Otherwise
	        // this returns at once.
	        if (waitNoTimeLimit) {
	        	wait();
	        }
	        waitingAgree = false;
	    }
	    DebuggerOutput.debug("HLClientDispatcher.agreementReceived: " + agreementReceived);
	    DebuggerOutput.debug("HLClientDispatcher.agreementAborted: " + agreementAborted);
	    DebuggerOutput.debug("HLClientDispatcher.agreementAccepted: " + agreementAccepted); 
        DebuggerOutput.debug("HLClientDispatcher: got agreement.");
	    if (agreementAborted) {
	        throw new InterruptedException("agreement aborted");
	    }
	}

	/**
     * Marks the agreement as aborted and wakes the waiting thread.
     */
	synchronized void notifyAgreementAborted() {
	    agreementAborted = true;
	    notify();
	}
	
	/**
	 * Marks the agreement as received and wakes the waiting thread;
	 * disconnects the listeners if the agreement was not accepted.
	 */
	synchronized void notifyAgreementReceived() {
	    // After an abort the agreement is not marked received and no waiter is notified.
	    if (! agreementAborted) {
	        agreementReceived = true;
	        waitNoTimeLimit = false;
	        if (waitingAgree) {
		        DebuggerOutput.debug("HLClientDispatcher: Notify agreement received.");
	            notify();
	        }
	    }
	    
	    // Every listener is told to disconnect whenever the agreement was refused, whether or not
	    // it was aborted.
	    if (! agreementAccepted) {
		    Enumeration en = hlc.hle.elements();
		    while (en.hasMoreElements()) {
		        ((HLClientListener)en.nextElement()).handleDisconnect(null);
		    }
	    }
	}
	
	void dispatchAgreement(HLProtocol.Packet packet) throws IOException {
		try {
		    // A packet with no components counts as accepted.
		    if (packet.header.hc == 0) {
		        DebuggerOutput.debug("HLClientDispatcher.dispatchAgreement: No agreement, treats as accepted.");
	            agreementAccepted = true;
	        }
	        
	        while (packet.hasMoreComponents()) {
	            HLProtocol.DataComponent dh = packet.nextComponent();
	            
	            switch (dh.type) {
	                case 101:
	                    // This setting lets waitForAgreement block until notifyAgreementReceived
	                    // runs.
	                    waitNoTimeLimit = true;
			    		String agreement = new String(dh.data, hlc.encoding);
			    		Enumeration en = hlc.hle.elements();
			    		while (en.hasMoreElements()) {
                	        DebuggerOutput.debug("HLClientDispatcher: Agreement being handled...");
			    			HLClientListener hlcl = (HLClientListener)en.nextElement();
			    			/* only a Machine listener decides whether the agreement is accepted */
			    			if (hlcl instanceof Machine) {
								// Only Machine listeners are asked, and other listeners are
								// skipped. With several Machine listeners, the last answer wins.
								agreementAccepted = hlcl.handleAgreement(agreement);
			    			}
			    		}
			    		break;
	                    
	                case 154: 
			        DebuggerOutput.debug("HLClientDispatcher: Agreement was automatically agreed.");
	                	// The component's value is converted but not used. Its presence alone
	                	// marks the agreement accepted.
	                	agreementAccepted = true;
	                    ToArrayConverters.byteArrayToInt(dh.data);
			    		break;
	                default:
	                    break; // ignore the rest for now.
	            }
	        }
		} finally {
	        // This runs in finally, so a waiting thread is released even when decoding the
	        // agreement throws.
	        notifyAgreementReceived(); 
		}
	}
	
	void dispatchLogin(HLProtocol.Packet packet) throws IOException {
	    DebuggerOutput.debug("HLClientDispather.dispatchLogin...");
	    
	    while (packet.hasMoreComponents()) {
	        HLProtocol.DataComponent dh = packet.nextComponent();
	        
	        switch (dh.type) {
	            case 160:
	                hlc.setServerVersion(ToArrayConverters.byteArrayToInt(dh.data));
	                break;
	            case 162:
	                DebuggerOutput.debug("HLClientDispather.dispatchLogin Server name was detected.");
	                Enumeration en = hlc.hle.elements();
	                while (en.hasMoreElements()) {
	            	    ((HLClientListener)en.nextElement()).handleServerName(new String(dh.data, hlc.encoding));
	                }
	                break;
	            default:
	                DebuggerOutput.debug("dispatchLogin: unknown dh.type: " + dh.type);
	        }
	    }
	    return;
	}
}
