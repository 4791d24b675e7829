/*
 * Tests the FtpUtil parts that work only on local files: main's gzip extraction from an archive
 * folder into an unzip folder, its usage text, single gzip and zip extraction, and folder
 * deletion. Inputs are built in a temporary folder or in relative Z:\ paths named after it.
 * Results are read back with FtpUtilTest's helpers.
 */
package com.jl.foundation.ftp;

import static com.jl.foundation.ftp.FtpUtilTest.read;
import static com.jl.foundation.ftp.FtpUtilTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpUtilLocalTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Compresses UTF-8 text in memory. The try block closes the stream so the gzip trailer is
	 * written before the bytes are taken.
	 */
	private static byte[] gzip(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	public void mainUnzipsTheGzTreeOfTheArchiveFolder() throws Exception {
		// tests run in target/, where main's Z:\ folders are relative folders
		String folder = tmp.getRoot().getName();
		// Naming the subfolders after the temporary folder keeps each run's archive and unzip
		// trees apart.
		File archive = new File("Z:\\rainmap\\downloads\\realtime\\archive", folder);
		File unzip = new File("Z:\\rainmap\\downloads\\realtime\\unzip", folder);
		// Files without a .gz suffix, including one named just gz, sit at both ends of the name
		// order. The assertion below expects none of them in the unzip folder.
		write(new File(archive, "0readme.txt"), "first");
		write(new File(archive, "zreadme.txt"), "last");
		write(new File(archive, "gz"), "a name with no dot");
		new File(archive, "sub").mkdirs();
		Files.write(new File(archive, "c.txt.gz").toPath(), gzip("rain c"));
		Files.write(new File(archive, "sub/d.txt.gz").toPath(), gzip("rain d"));

		FtpUtil.main(new String[] {folder});

		// File.list gives no fixed order, so the names are sorted before comparing.
		String[] names = unzip.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"c.txt", "sub"}, names);
		assertEquals("rain c", read(new File(unzip, "c.txt")));
		assertEquals("rain d", read(new File(unzip, "sub/d.txt")));
	}

	@Test
	public void mainWithoutArgumentPrintsUsage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			FtpUtil.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().startsWith("java -jar GetRemoteData.jar"));
	}

	@Test
	public void unzipGZFileWritesTheTextOrFailsOnOtherFiles() throws Exception {
		File gz = tmp.newFile("a.txt.gz");
		Files.write(gz.toPath(), gzip("rain a"));
		File plain = tmp.newFile("b.txt");
		write(plain, "not gzip");
		// The out folder does not exist yet, so unzipGZFile is expected to create it.
		String dest = tmp.getRoot().getPath() + File.separator + "out";

		assertTrue(new FtpUtil().unzipGZFile(gz.getPath(), dest, "a.txt"));
		assertEquals("rain a", read(new File(dest, "a.txt")));
		// A file that is not gzip yields false rather than an exception.
		assertFalse(new FtpUtil().unzipGZFile(plain.getPath(), dest, "b.txt"));
	}

	@Test
	public void unzipFileWritesEachEntryOrFailsOnMissingZip() throws Exception {
		File zip = tmp.newFile("data.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			for(String name : new String[] {"a.txt", "b.txt"}) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(("rain " + name).getBytes(StandardCharsets.UTF_8));
				zos.closeEntry();
			}
		}
		File dest = new File(tmp.getRoot(), "out");

		assertTrue(new FtpUtil().unzipFile(zip.getPath(), dest.getPath()));
		assertEquals("rain a.txt", read(new File(dest, "a.txt")));
		assertEquals("rain b.txt", read(new File(dest, "b.txt")));
		// A missing archive also yields false.
		assertFalse(new FtpUtil().unzipFile(new File(tmp.getRoot(), "missing.zip").getPath(), dest.getPath()));
	}

	@Test
	public void deleteFoldersAndDeleteFolderRemoveTheFolders() throws Exception {
		File chain = tmp.newFolder("chain", "now", "now");
		File empty = tmp.newFolder("empty");
		File single = tmp.newFolder("single");

		// chain is root/chain/now/now, so its parent's parent is root/chain. Deleting it must
		// remove the whole nested tree.
		assertTrue(new FtpUtil().deleteFolders(chain.getParentFile().getParent()));
		assertFalse(new File(tmp.getRoot(), "chain").exists());
		assertTrue(new FtpUtil().deleteFolders(empty.getPath()));
		assertFalse(empty.exists());
		assertTrue(new FtpUtil().deleteFolder(single.getPath()));
		assertFalse(single.exists());
	}
}
