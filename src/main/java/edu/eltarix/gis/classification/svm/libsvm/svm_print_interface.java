/*
 * Callback that receives output text as strings to print.
 */
package edu.eltarix.gis.classification.svm.libsvm;

public interface svm_print_interface
{
        public void print(String s);
}
