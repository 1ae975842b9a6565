package edu.eltarix.gis.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Merges an csv file with the created/generated training data file together with
 * a file that contains the results
 *
 */
public class MergeSVMResultWithData {

	/**
	 * args[0] is the CSV and args[1] the SVM result file. The result file holds one line per CSV
	 * data row.
	 */
	public static void main(String[] args) {
		
		//open input file
		File fileCSV = new File(args[0]);
		File fileSVMResult = new File(args[1]);
		String name = fileCSV.getAbsolutePath().substring(0,
				fileCSV.getAbsolutePath().length() - 4);
		try (BufferedReader readerCSV = new BufferedReader(new FileReader(fileCSV));
				BufferedReader readerSVM = new BufferedReader(new FileReader(fileSVMResult));
				//open output file
				PrintWriter mergedResultWriter = new PrintWriter(new BufferedWriter(
						new FileWriter(name + "_svm.csv")))) {
			
			//print out header with feature names
			String lineCSV = readerCSV.readLine();
			// The header row is copied unchanged and has no result line.
			mergedResultWriter.println(lineCSV);
			String lineSVM = null;
			
			while(lineCSV != null) {
				lineCSV = readerCSV.readLine();
				if (lineCSV == null) {
					break;
				}
				
				//read out svm result
				lineSVM = readerSVM.readLine();
				
				String[] elements = lineCSV.split(";");

				for (int j = 0; j < elements.length; j++) {
					// Column 1 is replaced by the SVM result. Every field, the last one included,
					// is followed by ';'.
					if(j != 1) {
						mergedResultWriter.print(elements[j] + ";");
					} else {
						mergedResultWriter.print(lineSVM + ";");
					}
				}
				mergedResultWriter.println();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
