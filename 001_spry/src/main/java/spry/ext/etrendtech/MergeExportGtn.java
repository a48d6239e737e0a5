/*
 * Merges the STDF files of each lot and wafer in a directory named "TestCountGreaterThan_N" into
 * one file per wafer in its "Complete" subdirectory. For each merge it writes a text file of part
 * location counts built with N, then deletes the source files. setupDirs must run first because it
 * sets outputDir and the count. Three global options are changed for the merge, and their earlier
 * values are set back after the loop.
 */
package spry.ext.etrendtech;

import com.google.common.collect.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfReader;
import spry.ui.util.StdfFileFilter;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

// merge and output those with more tests than the count given in the directory name

@Deprecated
public class MergeExportGtn {
  /**
   * The whole directory name must match. For example "TestCountGreaterThan_3" gives a count of 3.
   */
  private final String DIR_PATTERN = "TestCountGreaterThan_(\\d+)";
	private File sourceDir = null,
	             outputDir = null;
  /**
   * Parsed from the directory name and passed to makePartLocationCounts for each merged wafer.
   */
  private int testCountGreaterThan;
	
	public MergeExportGtn(String dirName) {
		StdfReader.setApiKey(0L /* API_KEY_PLACEHOLDER */);
		sourceDir = new File(dirName);
	}
	
	/**
	 * Returns false only when setupDirs rejects the directory.
	 */
	public boolean mergeFilesInDir() throws IOException, TooManyErrorsException {
	  if(!setupDirs())
	    return false;
		// Turn off the force dup part checking
		NewOptionsManager om = NewOptionsManager.getInstance();
		// The earlier values of all three options are kept so they can be restored after the loop.
		Boolean oldForceSuperseding = om.optionIsTrue("Force Superseding of Duplicate X/Y Parts");
		om.setOption("Force Superseding of Duplicate X/Y Parts", Boolean.FALSE);
    // Don't retain all test results in every record
    Boolean oldSaveAll = om.optionIsTrue("Save All Test Info In Every Record");
    om.setOption("Save All Test Info In Every Record", Boolean.FALSE);

    // Count the original results of retested parts as well
    Boolean oldIncludeRetested = om.optionIsTrue("Include Original Results of Retested Parts in Counts");
    om.setOption("Include Original Results of Retested Parts in Counts", Boolean.TRUE);
		
		// Get the files
		StdfFileFilter filter = new StdfFileFilter();
		File[] children = sourceDir.listFiles(filter);

		Map<String,Map<String,List<Pair<File,MIR>>>> lotSublotFiles = LotSubLotFileList.getLotSubLotFileLists(children);

		WaferMerger merger = new WaferMerger();
		// Merge the files of each lot and sublot
		for(Map.Entry<String,Map<String,List<Pair<File,MIR>>>> nextLot : lotSublotFiles.entrySet()) {
		  String lotid = nextLot.getKey();
			Map<String,List<Pair<File,MIR>>> sublotEntries = nextLot.getValue();
		  for(Map.Entry<String,List<Pair<File,MIR>>> nextSublot : sublotEntries.entrySet()) {
		    // The formatted wafer name is used only in output file names. The raw sublot key goes
		    // into the MIR and the info file.
		    String waferNameStr = merger.makeSublotStr(nextSublot.getKey());
		    
		    // The first lambda rewrites each MIR's lot and sublot ids to the grouping keys. The
		    // second chooses "lotid_wafername.std" in the Complete directory, deleting any file
		    // already there.
		    Pair<StdfDataStore,File> merged = merger.mergeWaferFiles(nextSublot.getValue(), lotid, nextSublot.getKey(), false, 
		        false,
		        (MIR mir) -> {
		          mir.setLot_id(lotid);
		          mir.setSblot_id(nextSublot.getKey());
		        },       
		        (MIR mir) -> {
		          String fileName = String.format("%s_%s.std", lotid, waferNameStr);
		          File output = new File(this.outputDir, fileName);
		          if(output.exists())
		            output.delete();
		          return output;
		        }, null
		    );
		    // Create our export file
	      writeInfoFile(merged.second, lotid, nextSublot.getKey(), 
	         WaferMerger.makePartLocationCounts(merged.first, testCountGreaterThan), waferNameStr);
		    // Sources are deleted only after the merge and the info file succeed. An exception
		    // from writeInfoFile ends the method before this point.
		    for(Pair<File,MIR> nextPair : nextSublot.getValue())
		      nextPair.first.delete();
		  }
		}
		
		// restore to the original settings
		om.setOption("Force Superseding of Duplicate X/Y Parts", oldForceSuperseding);
		om.setOption("Save All Test Info In Every Record", oldSaveAll);
    om.setOption("Include Original Results of Retested Parts in Counts", oldIncludeRetested);

		return true;
	}
	
	
	/**
	 * Writes the info file beside the merged STDF file: lot and wafer lines, the number of table
	 * cells, a blank line, then one CSV line per cell. For example row 3, column 7 with count 2 is
	 * written as "3,7,2".
	 */
	private void writeInfoFile(File stdFile, String lotid, String sublotid, Table<Short,Short,Integer> locCounts, String waferNameStr) 
      throws IOException {
	  String infoName = String.format("%s_%s_TestRecord.txt", lotid, waferNameStr);
    File infoFile = new File(stdFile.getParentFile(), infoName);
    BufferedWriter bw = null;
    try {
      if(infoFile.exists())
        infoFile.delete();
      bw = new BufferedWriter(new FileWriter(infoFile));
      bw.write(String.format("LotID:%s", lotid)); bw.newLine();
      bw.write(String.format("WaferNO:%s", sublotid)); bw.newLine();
      bw.write(String.format("TotalRowCounts:%d", locCounts.size())); bw.newLine(); bw.newLine();
      bw.write("X coord,Y coord,TestCount"); bw.newLine();
      for(Short row : locCounts.rowKeySet()) {
        for(Map.Entry<Short, Integer> entry : locCounts.row(row).entrySet()) {
          bw.write(String.format("%d,%d,%d", row, entry.getKey(), entry.getValue()));
          bw.newLine();
        }
      }
    } finally {
      if(bw != null)
        bw.close();
    }
	}
	
	
  /**
   * Result: false if the source directory does not exist or its name does not match the expected pattern.
   */
  private boolean setupDirs() {
    if(!sourceDir.exists()) {
      System.err.println("Source directory " + sourceDir.getAbsolutePath() + " does not exist.");
      return false;
    } 
    // Complete is created before the name is checked, so a directory with a bad name still gets
    // one.
    this.outputDir = new File(sourceDir, "Complete");
    if(!this.outputDir.exists())
      this.outputDir.mkdir();
    Pattern pattern = Pattern.compile(DIR_PATTERN);
    Matcher m = pattern.matcher(sourceDir.getName());
    if(!m.matches()) {
      System.err.println("Bad directory name");
      return false;
    }
    String matchCountGroup = m.group(1);
    try {
      // If the digits overflow an int, the count keeps its earlier value and setup still returns
      // true.
      this.testCountGreaterThan = Integer.parseInt(matchCountGroup);
    } catch(NumberFormatException nfe) {
      nfe.printStackTrace();
    }
    return true;
  }

  /**
   * Always exits with status 0, including after a usage message or a failure.
   */
  public static void main(String[] args) {    
    if(args.length == 0) {
      System.err.println("Usage: MergeExportGtn <input folder>");
    } else {
      MergeExportGtn mer = new MergeExportGtn(args[0]);
      try {
        mer.mergeFilesInDir();
      } catch(Throwable t) {
        t.printStackTrace();
      }
    }
    System.exit(0);
  }
}
