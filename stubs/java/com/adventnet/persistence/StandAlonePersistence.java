/*
 * Stand-in for the vendor's persistence library: runs a program on the persistence layer outside
 * the web server. main(className) opens the layer from the server home (system property
 * server.home, or app.home) and calls postPopulation() on a new instance of the named subclass.
 */
package com.adventnet.persistence;

public abstract class StandAlonePersistence {

	/** Runs once the layer is open. */
	public abstract void postPopulation();

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: StandAlonePersistence <class extending StandAlonePersistence>");
			System.exit(2);
		}
		PersistenceInitializer.initialize(System.getProperty("server.home", System.getProperty("app.home", ".")));
		StandAlonePersistence program = (StandAlonePersistence) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		program.postPopulation();
	}
}
