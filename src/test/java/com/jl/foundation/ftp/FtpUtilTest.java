package com.jl.foundation.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpUtilTest {
	/**
	 * Every test shares this folder as the server's home, and it is removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	@Rule
	public TemporaryFolder local = new TemporaryFolder();

	private static FtpServer server;
	private static int port;

	/**
	 * Creates any missing parent folders first, so nested paths can be written in one call.
	 */
	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		// the subfolder "a" is listed before the files of its parent
		write(new File(home.getRoot(), "realtime/a/x.txt"), "rain x");
		write(new File(home.getRoot(), "realtime/b.txt"), "rain b");
		write(new File(home.getRoot(), "realtime/c.txt"), "rain c");
		// The now folder holds a second file so the test can check that the single-file download
		// fetches only r.txt.
		write(new File(home.getRoot(), "now/r.txt"), "rain now");
		write(new File(home.getRoot(), "now/other.txt"), "other");

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Port 0 lets the listener take any free port, and the real port is read after start.
		listenerFactory.setPort(0);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("rain");
		user.setPassword("map");
		user.setHomeDirectory(home.getRoot().getAbsolutePath());
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
		server.start();
		port = serverFactory.getListener("default").getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The port is set on ftpClient before connectServer, which takes only host, user and password.
	 */
	private FtpUtil connect(String pwd) {
		FtpUtil util = new FtpUtil();
		util.ftpClient.setDefaultPort(port);
		util.connectServer("127.0.0.1", "rain", pwd);
		return util;
	}

	@Test
	public void downloadFilesCopiesTheWholeTree() throws Exception {
		FtpUtil util = connect("map");
		File dest = new File(local.getRoot(), "realtime");
		assertTrue(util.downloadFiles("/realtime", dest.getPath()));
		util.closeServer();

		assertEquals("rain x", read(new File(dest, "a/x.txt")));
		assertEquals("rain b", read(new File(dest, "b.txt")));
		assertEquals("rain c", read(new File(dest, "c.txt")));
	}

	@Test
	public void downloadMissingFilesFetchesMissingAndEmptyFilesOnly() throws Exception {
		File dest = new File(local.getRoot(), "realtime");
		// b.txt is empty and c.txt has content. The method is expected to fetch b.txt again and
		// leave c.txt as it is.
		write(new File(dest, "b.txt"), "");
		write(new File(dest, "c.txt"), "kept");

		FtpUtil util = connect("map");
		assertTrue(util.downloadMissingFiles("/realtime", dest.getPath()));
		util.closeServer();

		assertEquals("rain x", read(new File(dest, "a/x.txt")));
		assertEquals("rain b", read(new File(dest, "b.txt")));
		assertEquals("kept", read(new File(dest, "c.txt")));
	}

	@Test
	public void downloadFileFetchesTheNamedFileOfNow() throws Exception {
		FtpUtil util = connect("map");
		// The remote folder is given as /, yet the test expects r.txt with the content from the
		// now folder, and nothing else.
		assertTrue(util.downloadFile("/", "r.txt", local.getRoot().getPath()));
		util.closeServer();

		assertArrayEquals(new String[] {"r.txt"}, local.getRoot().list());
		assertEquals("rain now", read(new File(local.getRoot(), "r.txt")));
	}

	@Test
	public void getFileListReturnsTheEntries() throws Exception {
		FtpUtil util = connect("map");
		FTPFile[] fs = util.getFileList("/realtime");
		util.closeServer();

		// Names are sorted because the listing order is not fixed.
		String[] names = Arrays.stream(fs).map(FTPFile::getName).sorted().toArray(String[]::new);
		assertArrayEquals(new String[] {"a", "b.txt", "c.txt"}, names);
	}

	@Test
	public void wrongPasswordDropsTheClient() throws Exception {
		FtpUtil util = connect("wrong");
		// A failed login leaves ftpClient null, and downloadFiles then reports false instead of
		// throwing.
		assertNull(util.ftpClient);
		assertFalse(util.downloadFiles("/realtime", local.getRoot().getPath()));
	}
}
