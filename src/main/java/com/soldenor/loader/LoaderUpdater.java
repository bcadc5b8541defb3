/*
 * Updates the running loader jar in place when a newer version number is offered, then restarts
 * it. The version check, the jar lookup and the download must all pass before the new process is
 * started and the current JVM exits.
 */
package com.soldenor.loader;

import java.awt.Component;
import java.io.File;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class LoaderUpdater {

	private final FileDownloader downloader;

	public LoaderUpdater(ComponentProgressBar progressBar) {
		this.downloader = new FileDownloader(progressBar);
	}

	/**
	 * Stops early and leaves the jar untouched when the current version is not older, the jar
	 * can't be found, or the download reports failure; for example 1.2 against "1.3" goes on to
	 * update. A non-numeric newVersion throws NumberFormatException here.
	 */
	public void checkLoaderVersion(Component displayComponent, double thisVersion, String newVersion, String input, Icon clientIcon) throws SocketTimeoutException {
		if (thisVersion >= Double.parseDouble(newVersion)) {
			System.out.println("Loader versions: " + thisVersion + " -> " + newVersion);
			return;
		}
		File jarLocation = getLoaderLocation();
		System.out.println("Located jar file to update: " + jarLocation);
		if (jarLocation == null) {
			return;
		}
		// When run from a classes directory rather than a jar, the code-source location is a
		// directory, so this guard skips the update.
		if (jarLocation.isDirectory()) {
			System.out.println("Incorrect update location, jar file was detected as directory.");
			return;
		}
		if (!jarLocation.exists()) {
			System.out.println("Incorrect update location, jar file doesn't exist");
			return;
		}
		System.out.println("Starting to update loader from " + thisVersion + " to " + newVersion);
		if (!downloader.download("Getting loader code....", "Updating loader code", "Setupping updated loader", "Finished setupping loader...", jarLocation, input, () -> {
			JOptionPane.showMessageDialog(displayComponent, "New version of loader was found! Press OK to update.",
					"Updater - New version available!",
					JOptionPane.INFORMATION_MESSAGE, clientIcon);
		})) {
			return;
		}
		try {
			// Starts the replaced jar with whatever "java" the system path resolves; a failed
			// start is only printed, and the exit below still runs.
			new ProcessBuilder("java", "-jar", jarLocation.getPath()).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Runtime.getRuntime().exit(0);
	}

	private File getLoaderLocation() {
		try {
			// Returns null only when the code-source URL can't be turned into a URI.
			return new File(LoaderUpdater.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (URISyntaxException ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
