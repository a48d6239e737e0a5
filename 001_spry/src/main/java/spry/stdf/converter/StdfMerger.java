/*
 * Merges STDF files from the command line: the first argument is loaded as the destination store,
 * each later existing file is merged into it, and the result overwrites the destination file. With
 * only the destination given, its summaries are rebuilt instead. The "Merge Wafers When Merging
 * Files" setting is forced on while loading and merging, then put back after the save.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfDataStore;
import spry.util.ApplicationSettings;
import spry.util.FileUtils;

public class StdfMerger {

	/**
	 * Writes the data store back to the source file of its first data file
	 * @param ds
	 * @throws IOException
	 */
	private static void saveFile(StdfDataStore ds) throws IOException{
		// The destination is the store's first data file, so the merged data replaces the file
		// given as the first argument.
		DataFile df = ds.getDataFile(0);
		OutputStream output = new BufferedOutputStream(new FileOutputStream(df.getSourceFile()));
		if(FileUtils.isGzipped(df.getSourceFile()))
			output = new GZIPOutputStream(output);
		ds.save(output);
		output.close();
	}
	
	public static void main(String[] args) 
    {
        //Validate license
        if(!ConverterSupport.isLicensed()) {
            System.err.println("You do not have a valid license so StdfMerger will not run.");
            System.exit(1);
        }
		
		if(args.length < 1){
			System.out.println("Usage: [File into which others will be merged] <1st to be merged> <2nd to be merged>...");
			System.exit(1);
		}
		
		try {
		
			File destFile = new File(args[0]);
			if(!destFile.exists()){
				System.err.format("%s does not exist\n", destFile.getAbsolutePath());
				System.exit(2);
			}
			// The previous value is kept so it can be restored once the save succeeds.
			Boolean originalMerge = ApplicationSettings.checkOptionSafely("Merge Wafers When Merging Files");
			ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files", Boolean.TRUE);
			System.out.println("About to read dest");
			StdfDataStore dest = (StdfDataStore)DataStoreFactory.getInstance().loadDataFile(destFile);
			if(dest == null)
				System.err.println("Dest is null");
			
			if(args.length > 1){
				for(int i = 1; i < args.length; i++){
					File f = new File(args[i]);
					// A missing source file is reported and skipped; the remaining sources are
					// still merged.
					if(!f.exists()) {
						System.err.format("Source file %s does not exist\n", f.getAbsolutePath());
					} else {
						System.out.println("About to read source from " + f.getAbsolutePath());
						RecordBasedDataStore source = DataStoreFactory.getInstance().loadDataFile(f);
						if(source == null)
							System.err.println("Source is null");
						
						dest.mergeDataStore(source, true);
					}
				}
			} else {
				// With no sources given, the summaries are rebuilt and the file is rewritten.
				dest.recreateSummaries(true);
			}
			
			System.out.println("About to save");
			saveFile(dest);
			ApplicationSettings.setOptionSafely("Merge Wafers When Merging Files", originalMerge);
		} catch(Exception e){
			e.printStackTrace();
			System.exit(2);
		}
		
		System.exit(0);
    }
}
