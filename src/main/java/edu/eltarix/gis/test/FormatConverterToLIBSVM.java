package edu.eltarix.gis.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Converts a semicolon-separated file with a numeric label in field 1 to LIBSVM. The output takes
 * the input name with its last four characters replaced by .libsvm.
 */
public class FormatConverterToLIBSVM {

	public static void main(String[] args) {

		// open input file
		File file = new File(args[0]);
		String name = file.getAbsolutePath().substring(0,
				file.getAbsolutePath().length() - 4);
		try (BufferedReader reader = new BufferedReader(new FileReader(file));
				// open output file
				PrintWriter trainingListWriter = new PrintWriter(
						new BufferedWriter(new FileWriter(name + ".libsvm")))) {

			String line = reader.readLine();

			while (line != null) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				String[] elements = line.split(";");

				// has the segment already a class label?
				if (Integer.parseInt(elements[1]) == -1) {
					trainingListWriter.print("0 ");
				} else {
					trainingListWriter.print(elements[1] + " ");
				}

				// print out data
				for (int j = 4; j < elements.length; j++) {
					// Field 4 becomes feature 1, as in the eCognition converter.
					trainingListWriter.print(j - 3 + ":" + elements[j] + " ");
				}
				// break line at the end of every feature vector
				trainingListWriter.println();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
