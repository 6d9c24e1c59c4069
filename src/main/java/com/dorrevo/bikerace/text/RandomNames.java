/*
 * Picks random display names from fixed first-name and last-name lists using one shared Random.
 * seed makes the sequence repeatable, and reset reseeds unpredictably. firstName creates the
 * Random on first use if neither was called. fullName pairs a first name with a last-name initial,
 * such as "Ruth W.".
 */
package com.dorrevo.bikerace.text;

import java.util.Random;

public class RandomNames {
	/**
	 * "Reese" appears twice in this list, so it is drawn twice as often as any name listed once.
	 */
	private static String[] firstNames = { "Lorena", "Haiden", "Ana", "June",
			"Sam", "Taniyah", "Ella", "Ruth", "Garrett", "Nigel", "Kai",
			"Alvin", "Gabriella", "Braeden", "Kamron", "Genesis", "Myah",
			"Katie", "Rosa", "Owen", "Kyler", "Dalton", "Caden", "Mara",
			"Taylor", "Reese", "Azaria", "Macy", "Oliver", "Ariel", "Iris",
			"Saul", "Erin", "Seth", "Ryan", "Adrian", "Madeline", "Kadyn",
			"Jamison", "Nathaly", "Adolfo", "Sherlyn", "Breanna", "Charlotte",
			"Nathanael", "Carmen", "Lainey", "Marie", "Carlie", "Jazlene",
			"Jazmine", "Coby", "Shaniya", "Zoie", "Mohammed", "Haven",
			"Serenity", "Elaine", "Lyric", "Damaris", "Maddison", "Reese",
			"Aedan", "Kash", "Aydan", "Jayla", "Kenyon", "Donovan", "Yasmin",
			"Tyrell", "Liana", "Andre", "Jerome", "Valentina", "Aaron",
			"Malaki", "Luciana", "Wade", "Litzy", "Cheyanne", "Gilberto",
			"Sammy", "Jacey", "Milo", "Curtis", "Gerardo", "Angelina",
			"Kolby", "Aliana", "Rylee", "Jorge", "Mattie", "Ann", "Hana",
			"Zariah", "Joey", "Adyson", "Riley", "Allan", "Cristal" };

	private static String[] lastNames = { "Mccarty", "Pratt", "Li", "Dorsey",
			"Noble", "Webb", "Jordan", "Gordon", "Hamilton", "Greer", "Zavala",
			"Bush", "Eaton", "Miles", "Mcbride", "May", "Flowers", "Blevins",
			"Contreras", "Beltran", "Mcgee", "Adkins", "Vincent", "Jensen",
			"Burns", "Logan", "Oconnell", "Christian", "Richardson", "York",
			"Jimenez", "Larsen", "Pitts", "Vaughan", "Wolf", "Newman", "Gibbs",
			"Rice", "Jacobson", "Estes", "Murphy", "Avery", "Weber",
			"Robertson", "Gallagher", "Simpson", "Short", "Murillo", "Ramsey",
			"Velez", "Rich", "Cortez", "Chase", "Cummings", "Hodges", "Bright",
			"Parker", "Oneal", "Baird", "Buchanan", "Cain", "Paul", "Davis",
			"Yoder", "Shields", "Cordova", "Bender", "Cisneros", "House",
			"Walter", "Rivera", "Donovan", "Bowers", "Church", "Kane",
			"Cooley", "Hughes", "Carr", "Schroeder", "Copeland", "Esparza",
			"Tucker", "Mitchell", "Sullivan", "Pacheco", "Chandler",
			"Carpenter", "Hahn", "Frank", "Kline", "French", "Livingston",
			"Thomas", "Hendricks", "Estrada", "Sloan", "Boone", "Rowland",
			"Graves", "Lee" };

	/**
	 * Stays null until reset, seed or firstName assigns it.
	 */
	private static Random random = null;

	public static void reset() {
		random = new Random();
	}

	/**
	 * After two calls with the same seed, the following calls return the same names in the same
	 * order.
	 */
	public static void seed(long seed) {
		random = new Random(seed);
	}

	public static String firstName() {
		if (random == null)
			reset();

		int indexFirst = random.nextInt(firstNames.length);
		return firstNames[indexFirst];
	}

	public static String fullName() {
		// Java evaluates the concatenation left to right. firstName() therefore runs first and
		// ensures random is set before it is used for the last name.
		return firstName() + " " + lastNames[random.nextInt(lastNames.length)].charAt(0) + '.';
	}
}
