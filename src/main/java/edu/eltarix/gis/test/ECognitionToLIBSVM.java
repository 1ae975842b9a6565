package edu.eltarix.gis.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Convert eCognition's line based text file of training data to LIBSVM format
 */
public class ECognitionToLIBSVM {

	public static void main(String[] args) {
		
		//open input file
		File file = new File(args[0]);
		// Drops the last four characters as the extension. For example, /data/seg.csv gives
		// /data/seg_train.libsvm and /data/seg.libsvm.
		String name = file.getAbsolutePath().substring(0,
				file.getAbsolutePath().length() - 4);
		try (BufferedReader reader = new BufferedReader(new FileReader(file));
				//open output file
				PrintWriter trainingListWriter = new PrintWriter(new BufferedWriter(
						new FileWriter(name + "_train.libsvm")));
				PrintWriter allDataWriter = new PrintWriter(new BufferedWriter(
						new FileWriter(name + ".libsvm")))) {
			
			// The first line is read and discarded as a header. The loop reads the next line
			// before processing it.
			String line = reader.readLine();
			
			while(line != null) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				// Fields are split on ';'. Field 3 holds the class name, and fields 4 onward hold
				// feature values.
				String[] elements = line.split(";");

				//has the segment a class label?
				boolean writeTraining = true;
				// Unclassified rows, and rows of a class name not listed here, get label 0 and go
				// only to the all-data file. Named classes get labels 1 to 12 in both files.
				if(elements[3].equals("unclassified")) {
					allDataWriter.print("0 ");
					writeTraining = false;
				} else if(elements[3].equals("airport")){
					trainingListWriter.print("1 ");
					allDataWriter.print("1 ");
				} else if(elements[3].equals("bare field")){
					trainingListWriter.print("2 ");
					allDataWriter.print("2 ");
				} else if(elements[3].equals("crops")){
					trainingListWriter.print("3 ");
					allDataWriter.print("3 ");
				} else if(elements[3].equals("forest")){
					trainingListWriter.print("4 ");
					allDataWriter.print("4 ");
				} else if(elements[3].equals("golf course")){
					trainingListWriter.print("5 ");
					allDataWriter.print("5 ");
				} else if(elements[3].equals("hd built-up")){
					trainingListWriter.print("6 ");
					allDataWriter.print("6 ");
				} else if(elements[3].equals("hd built-up blue roofs")){
					trainingListWriter.print("7 ");
					allDataWriter.print("7 ");
				} else if(elements[3].equals("hd built-up high rise")){
					trainingListWriter.print("8 ");
					allDataWriter.print("8 ");
				} else if(elements[3].equals("ld built-up")){
					trainingListWriter.print("9 ");
					allDataWriter.print("9 ");
				} else if(elements[3].equals("park")){
					trainingListWriter.print("10 ");
					allDataWriter.print("10 ");
				} else if(elements[3].equals("road")){
					trainingListWriter.print("11 ");
					allDataWriter.print("11 ");
				} else if(elements[3].equals("water")){
					trainingListWriter.print("12 ");
					allDataWriter.print("12 ");
				} else {
					allDataWriter.print("0 ");
					writeTraining = false;
				}
				
				//print out data
				for (int j = 4; j < elements.length; j++) {
					// Feature indices start at 1: field 4 becomes 1, field 5 becomes 2. For
					// example, "a;b;c;forest;0.5;7" becomes "4 1:0.5 2:7".
					allDataWriter.print(j-3+":" + elements[j] + " ");
					if(writeTraining) {
						trainingListWriter.print(j-3 +":" + elements[j] + " ");
					}
				}
				//break line at the end of every feature vector
				if (writeTraining) {
					trainingListWriter.println();
				}
				allDataWriter.println();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
