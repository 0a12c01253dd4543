package velrerix.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velrerix.hotline.HLServer;
import velrerix.utils.DroppedLocationEvent;
import velrerix.utils.EncodingUtil;
import velrerix.utils.QueueThread;
import velrerix.utils.Queueable;

/**
 * The file browser of a connection (FilesInterface) and its transfers, in the running client
 * against the project's HLServer on loopback: browsing, downloads with resume, uploads with
 * resume by drop, folder download, the queue and cancel, image view, file management and search.
 */
public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HLServer hls;
	File home;
	File downloads;
	ConnectionInterface ci;
	FilesInterface files;

	@BeforeClass
	public static void startClient() throws Exception {
		ClientTestSupport.startClient();
	}

	@Before
	public void connect() throws Exception {
		File dir = tmp.newFolder("server");
		hls = ClientTestSupport.startServer(dir, null);
		// The server's monitor drops clients without traffic in its first pass, at start.
		Thread.sleep(300);
		home = new File(dir, "files");
		downloads = tmp.newFolder("downloads");
		Main.rlo.setProperty("Path.Downloads.Default", downloads);
		Main.rlo.setProperty("Path.Downloads.Behaviour", "DefaultFolderDontAsk");
		Main.rlo.setProperty("MacFileMethod", "Split");
		Main.rlo.setBooleanProperty("Toggle.QueueDownloads", false);
		Main.rlo.setBooleanProperty("Toggle.AutoResume", true);
		Main.rlo.setIntegerProperty("Auto.StallTimeout", 180);

		write("Stuff/a.txt", "alpha".getBytes());
		write("Stuff/Music/song.mp3", new byte[3000]);
		write("doc.txt", "document".getBytes());
		write("two.txt", "second".getBytes());

		ci = ClientTestSupport.connect(hls.getPort(), "admin", "pw", "Tester");
		files = ci.tripFiles;
		files.reload();
		waitFor("root list", new Callable<Boolean>() {
			public Boolean call() {
				return entry("doc.txt") != null;
			}
		});
	}

	@After
	public void disconnect() throws Exception {
		if (ci != null) {
			ClientTestSupport.onEdt(new Runnable() {
				public void run() {
					ci.close();
				}
			});
		}
		hls.shutdown(null);
	}

	/**
	 * C19: folders open, back and up return.
	 */
	@Test(timeout = 30000)
	public void browseFolders() throws Exception {
		files.activate(entry("Stuff"));
		waitFor("Stuff listed", new Callable<Boolean>() {
			public Boolean call() {
				return entry("Music") != null && entry("a.txt") != null;
			}
		});
		assertEquals("Stuff:", files.currentPath);
		files.activate(entry("Music"));
		waitFor("Music listed", new Callable<Boolean>() {
			public Boolean call() {
				return entry("song.mp3") != null;
			}
		});
		assertEquals("Stuff:Music:", files.currentPath);
		files.goBack();
		waitFor("back in Stuff", new Callable<Boolean>() {
			public Boolean call() {
				return entry("a.txt") != null;
			}
		});
		files.goUp();
		waitFor("up at the root", new Callable<Boolean>() {
			public Boolean call() {
				return entry("doc.txt") != null;
			}
		});
		assertEquals("", files.currentPath);
	}

	/**
	 * C20: a file is downloaded; a partial download is resumed after its local part.
	 */
	@Test(timeout = 30000)
	public void downloadAndResume() throws Exception {
		byte[] content = new byte[200000];
		new Random(1).nextBytes(content);
		write("big.bin", content);
		byte[] partial = new byte[80000];
		Files.write(new File(downloads, "big.bin.hpf").toPath(), partial);
		files.reload();
		waitFor("big.bin listed", new Callable<Boolean>() {
			public Boolean call() {
				return entry("big.bin") != null;
			}
		});
		files.download(entry("doc.txt"));
		files.download(entry("big.bin"));
		final File doc = new File(downloads, "doc.txt");
		final File big = new File(downloads, "big.bin");
		waitFor("downloads done", new Callable<Boolean>() {
			public Boolean call() {
				return doc.length() == 8 && big.length() == 200000 && ci.rlm.transfers.isEmpty();
			}
		});
		assertEquals("document", new String(Files.readAllBytes(doc.toPath())));
		byte[] expected = content.clone();
		Arrays.fill(expected, 0, 80000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(big.toPath()));
		assertFalse(new File(downloads, "big.bin.hpf").exists());
	}

	/**
	 * C21: a file dropped on the browser is uploaded into the folder shown, continuing the
	 * server's partial file.
	 */
	@Test(timeout = 30000)
	public void uploadByDropResumes() throws Exception {
		byte[] content = new byte[150000];
		new Random(2).nextBytes(content);
		File local = new File(tmp.newFolder("local"), "up.bin");
		Files.write(local.toPath(), content);
		write("Stuff/up.bin.hpf", new byte[60000]);
		files.activate(entry("Stuff"));
		waitFor("Stuff listed", new Callable<Boolean>() {
			public Boolean call() {
				return entry("up.bin.hpf") != null;
			}
		});
		files.dropped(new DroppedLocationEvent(files, local));
		final File up = new File(home, "Stuff" + File.separator + "up.bin");
		waitFor("upload done", new Callable<Boolean>() {
			public Boolean call() {
				return up.length() == 150000 && ci.rlm.transfers.isEmpty();
			}
		});
		byte[] expected = content.clone();
		Arrays.fill(expected, 0, 60000, (byte) 0);
		assertArrayEquals(expected, Files.readAllBytes(up.toPath()));
	}

	/**
	 * C22: a folder comes down with its subfolders, its total counting every file; enough files
	 * that requests sent without a pause would trip the server's flood guard.
	 */
	@Test(timeout = 60000)
	public void folderDownload() throws Exception {
		String[] paths = { "Stuff/a.txt", "Stuff/Music/song.mp3", "", "", "", "", "", "" };
		Random random = new Random(22);
		for (int i = 2; i < paths.length; i++) {
			byte[] data = new byte[1000 + i];
			random.nextBytes(data);
			paths[i] = "Stuff/Music/Live/t" + i + ".bin";
			write(paths[i], data);
		}
		files.download(entry("Stuff"));
		final FolderDownloadInterface fd = (FolderDownloadInterface) ci.rlm.transfers.lastElement();
		ClientTestSupport.waitFor("folder downloaded", 45000, new Callable<Boolean>() {
			public Boolean call() {
				return !ci.rlm.transfers.contains(fd);
			}
		});
		assertEquals(8, fd.totalFiles);
		assertEquals(0, fd.filesLeft);
		for (int i = 0; i < paths.length; i++) {
			String path = paths[i].replace('/', File.separatorChar);
			assertArrayEquals(path, Files.readAllBytes(new File(home, path).toPath()),
				Files.readAllBytes(new File(downloads, path).toPath()));
		}
	}

	/**
	 * C23: with the download queue one transfer is granted at a time; the server's queue
	 * position shows; cancelled transfers go and leave no file.
	 */
	@Test(timeout = 30000)
	public void queueAndCancel() throws Exception {
		hls.setMaximumDownloads(0);
		Main.rlo.setBooleanProperty("Toggle.QueueDownloads", true);
		files.download(entry("doc.txt"));
		final TransferInterface d1 = (TransferInterface) ci.rlm.transfers.lastElement();
		files.download(entry("two.txt"));
		final TransferInterface d2 = (TransferInterface) ci.rlm.transfers.lastElement();
		final String serverQueue = EncodingUtil.convert(Main.rsrcb, "queuePosition");
		waitFor("first in the server's queue", new Callable<Boolean>() {
			public Boolean call() {
				return d1.info.getText().indexOf(serverQueue) != -1;
			}
		});
		assertTrue(d2.info.getText().indexOf(EncodingUtil.convert(Main.rsrcb, "queued")) != -1);
		assertEquals(-1, d2.transferTask);

		d1.actionPerformed(new ActionEvent(d1.stop, 0, "Stop"));
		waitFor("second granted and queued at the server", new Callable<Boolean>() {
			public Boolean call() {
				return !ci.rlm.transfers.contains(d1) && d2.info.getText().indexOf(serverQueue) != -1;
			}
		});
		d2.actionPerformed(new ActionEvent(d2.stop, 0, "Stop"));
		waitFor("all cancelled", new Callable<Boolean>() {
			public Boolean call() {
				return ci.rlm.transfers.isEmpty() && ci.shell.activeTransfers == 0;
			}
		});
		assertEquals(0, downloads.list().length);
	}

	/**
	 * C23: the granted transfer given up while the queue's worker looks for the next one is not
	 * granted again (the queue's locks are held so that both meet there).
	 */
	@Test(timeout = 30000)
	public void queueGrantsOnce() throws Exception {
		final QueueThread q = new QueueThread();
		final int[] grants = new int[1];
		final Queueable a = new Queueable() {
			public void granted() {
				grants[0]++;
			}
		};
		q.add(a);
		waitFor("granted", new Callable<Boolean>() {
			public Boolean call() {
				return q.getMonitor() == a;
			}
		});
		final Thread remover = new Thread() {
			public void run() {
				q.remove(a);
			}
		};
		final Thread worker = (Thread) ClientTestSupport.field(q, "thread");
		final Callable<Boolean> blocked = new Callable<Boolean>() {
			public Boolean call() {
				return remover.getState() == Thread.State.BLOCKED && worker.getState() == Thread.State.BLOCKED;
			}
		};
		synchronized (ClientTestSupport.field(q, "queue")) {
			synchronized (ClientTestSupport.field(q, "monitorLock")) {
				// a second item wakes the worker; it and the remover wait for the monitor lock
				q.add(new Queueable() {
					public void granted() {
					}
				});
				remover.start();
				waitFor("remover and worker at the monitor lock", blocked);
			}
			Thread.sleep(500);
			waitFor("remover and worker at the queue lock", blocked);
		}
		remover.join();
		q.stop();
		worker.join();
		assertEquals(1, grants[0]);
	}

	/**
	 * A refused request ends only its own transfer: the refused download goes, a waiting upload
	 * stays through another task's error; the upload then ends by the stall timeout.
	 */
	@Test(timeout = 30000)
	public void taskErrorsAndStall() throws Exception {
		hls.setMaximumUploads(0);
		File local = new File(tmp.newFolder("local"), "held.bin");
		// More than the socket buffers hold, so the upload waits for the server's queue.
		Files.write(local.toPath(), new byte[16 << 20]);
		files.upload(local);
		final UploadInterface u = (UploadInterface) ci.rlm.transfers.lastElement();
		waitFor("upload requested", new Callable<Boolean>() {
			public Boolean call() {
				return u.transferTask != -1;
			}
		});
		velrerix.hotline.HLProtocol hlp = new velrerix.hotline.HLProtocol();
		final DownloadInterface ghost = new DownloadInterface(ci.rlm, "ghost.bin",
			hlp.new FileListComponent("ghost.bin", "TEXT", "ttxt", 10), false);
		waitFor("refused download gone", new Callable<Boolean>() {
			public Boolean call() {
				return !ci.rlm.transfers.contains(ghost);
			}
		});
		assertTrue(ci.rlm.transfers.contains(u));
		// Without progress for "Auto.StallTimeout" seconds the upload is stopped.
		Main.rlo.setIntegerProperty("Auto.StallTimeout", 1);
		waitFor("stalled upload stopped", new Callable<Boolean>() {
			public Boolean call() {
				return ci.rlm.transfers.isEmpty();
			}
		});
		// Both errors are closed here, so a late one cannot outlive the connection.
		String errors = UserActionsTest.nextError() + UserActionsTest.nextError();
		assertTrue(errors, errors.contains("ghost.bin") && errors.contains("held.bin"));
	}

	/**
	 * A download and an upload whose requests cannot be sent (the link fails) end with an error
	 * instead of staying in the list.
	 */
	@Test(timeout = 30000)
	public void requestSendFailures() throws Exception {
		File local = new File(tmp.newFolder("local"), "out.bin");
		Files.write(local.toPath(), "out".getBytes());
		Object link = ClientTestSupport.swapOutput(ci.rlm.getHLC(), null);
		try {
			files.download(entry("doc.txt"));
			files.upload(local);
			waitFor("both transfers ended", new Callable<Boolean>() {
				public Boolean call() {
					return ci.rlm.transfers.isEmpty();
				}
			});
		} finally {
			ClientTestSupport.swapOutput(ci.rlm.getHLC(), link);
		}
		assertTrue(UserActionsTest.nextError().contains("link down"));
		assertTrue(UserActionsTest.nextError().contains("link down"));
	}

	/**
	 * C24: a server image is shown in a window while it arrives.
	 */
	@Test(timeout = 30000)
	public void viewImage() throws Exception {
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(home, "pic.png"));
		files.reload();
		waitFor("pic.png listed", new Callable<Boolean>() {
			public Boolean call() {
				return entry("pic.png") != null;
			}
		});
		files.view(entry("pic.png"));
		final JLabel[] image = new JLabel[1];
		final Frame[] frame = new Frame[1];
		waitFor("image shown", new Callable<Boolean>() {
			public Boolean call() {
				Frame[] fs = Frame.getFrames();
				for (int i = 0; i < fs.length; i++) {
					if (fs[i].isVisible() && fs[i].getTitle().startsWith("pic.png")) {
						frame[0] = fs[i];
						image[0] = (JLabel) ClientTestSupport.find(fs[i], velrerix.graphics.ImageFromStream.class, null);
					}
				}
				return image[0] != null && image[0].getIcon() != null;
			}
		});
		assertEquals(40, image[0].getIcon().getIconWidth());
		waitFor("window sized to the image", new Callable<Boolean>() {
			public Boolean call() {
				return image[0].getParent().getWidth() >= 40 && image[0].getParent().getHeight() >= 30;
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0].dispatchEvent(new java.awt.event.WindowEvent(frame[0], java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
		assertFalse(frame[0].isDisplayable());
		waitFor("view transfer gone", new Callable<Boolean>() {
			public Boolean call() {
				return ci.rlm.transfers.isEmpty();
			}
		});
	}

	/**
	 * C25: rename with a comment (both shown by file info), then delete.
	 */
	@Test(timeout = 30000)
	public void renameCommentInfoDelete() throws Exception {
		files.setFileInfo(entry("doc.txt"), "paper.txt", "my comment");
		waitFor("renamed", new Callable<Boolean>() {
			public Boolean call() {
				return entry("paper.txt") != null;
			}
		});
		assertTrue(new File(home, "paper.txt").exists());
		files.showInfo(entry("paper.txt"));
		final JDialog[] dialog = new JDialog[1];
		waitFor("info shown", new Callable<Boolean>() {
			public Boolean call() {
				Window[] ws = Window.getWindows();
				for (int i = 0; i < ws.length; i++) {
					if (ws[i] instanceof JDialog && ws[i].isVisible()
						&& ((JDialog) ws[i]).getTitle().endsWith(": paper.txt"))
						dialog[0] = (JDialog) ws[i];
				}
				return dialog[0] != null;
			}
		});
		assertEquals("paper.txt", ((JTextField) ClientTestSupport.find(dialog[0], JTextField.class, null)).getText());
		assertEquals("my comment", ((JTextArea) ClientTestSupport.find(dialog[0], JTextArea.class, null)).getText());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0].setVisible(false);
			}
		});
		files.deleteFile(entry("paper.txt"));
		waitFor("deleted", new Callable<Boolean>() {
			public Boolean call() {
				return entry("paper.txt") == null && entry("two.txt") != null;
			}
		});
		assertFalse(new File(home, "paper.txt").exists());
	}

	/**
	 * C25: a new folder, and a file moved into it.
	 */
	@Test(timeout = 30000)
	public void newFolderAndMove() throws Exception {
		files.createFolder("New");
		waitFor("folder made", new Callable<Boolean>() {
			public Boolean call() {
				return entry("New") != null;
			}
		});
		assertTrue(new File(home, "New").isDirectory());
		files.moveFile(entry("two.txt"), "New:");
		waitFor("moved", new Callable<Boolean>() {
			public Boolean call() {
				return entry("two.txt") == null && entry("doc.txt") != null;
			}
		});
		assertTrue(new File(home, "New" + File.separator + "two.txt").exists());
	}

	/**
	 * C26: a search walks the subfolders (enough of them that listings sent back to back would
	 * trip the server's flood guard) and shows only matching names, with their folders.
	 */
	@Test(timeout = 60000)
	public void search() throws Exception {
		for (int i = 0; i < 9; i++)
			write("Archive/f" + i + "/note.txt", new byte[1]);
		write("Archive/f8/Song.ogg", new byte[1]);
		files.search("SONG");
		ClientTestSupport.waitFor("search done", 45000, new Callable<Boolean>() {
			public Boolean call() {
				return entry("Song.ogg") != null && !files.spinner.isBusy();
			}
		});
		assertEquals(2, files.model.getSize());
		assertEquals("Stuff:Music:", entry("song.mp3").path);
		assertEquals("Archive:f8:", entry("Song.ogg").path);
		files.goBack();
		waitFor("back at the root", new Callable<Boolean>() {
			public Boolean call() {
				return entry("doc.txt") != null;
			}
		});
	}

	static void waitFor(String what, Callable<Boolean> c) throws Exception {
		ClientTestSupport.waitFor(what, 15000, c);
	}

	/**
	 * The listed entry of that name, or null.
	 */
	FilesInterface.Entry entry(String name) {
		Object[] es = files.model.toArray();
		for (int i = 0; i < es.length; i++) {
			if (((FilesInterface.Entry) es[i]).file.fileName.equals(name))
				return (FilesInterface.Entry) es[i];
		}
		return null;
	}

	void write(String path, byte[] data) throws IOException {
		File f = new File(home, path.replace('/', File.separatorChar));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}
}
