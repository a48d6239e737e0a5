/*
 * Groups STDF data files by lot and then by wafer or sublot key, keeping each file with its MIR
 * record. For every file, a StdfReader with MirOnlyUser decodes only MIR and WIR records, while a
 * StdfSummarizer supplies the lot insertion. The lot and wafer come first from a "lot-wafer_..."
 * file name, otherwise from the MIR lot id and the summarizer's sublot label. The static
 * getLotSubLotFileLists is the entry point and builds a fresh instance each call.
 */
package spry.ext.etrendtech;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.reader.stdf.InvalidKeyException;
import spry.reader.stdf.MIR;
import spry.reader.stdf.SimpleStdfUser;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfReader;
import spry.reader.stdf.WIR;
import spry.stdf.StdfSummarizer;
import spry.util.Pair;
import spry.util.TooManyErrorsException;

public class LotSubLotFileList {
  /**
   * Maps lot to wafer key to a list of (file, MIR) pairs. Both levels are TreeMaps sorted by
   * string key, and files with the same keys are appended to the same list.
   */
  Map<String, Map<String,List<Pair<File,MIR>>>> list;

  public static Map<String, Map<String,List<Pair<File,MIR>>>> getLotSubLotFileLists(File[] files) {
    LotSubLotFileList instance = new LotSubLotFileList();
    instance.scanFiles(files);
    return instance.list;
  }

  /**
   * Directories are skipped. IO and too-many-errors failures are reported per file, and scanning
   * goes on with the next file.
   */
  private void scanFiles(File[] files) {
    this.list = new TreeMap<>();
    for(File f : files) {
      try {
        if(!f.isDirectory())
          scanOneFile(f);
      } catch(IOException ioe) {
        ioe.printStackTrace();
      } catch(TooManyErrorsException tme) {
        System.err.format("Too many errors in %s\n", f.getAbsolutePath());
      }
    }
  }
  /**
   * Does nothing, so scan messages are discarded.
   */
  private void log(String msg) {
  }

  private void scanOneFile(File f) throws IOException, TooManyErrorsException {
    log("Scan " + f.getName());
    StdfReader reader = new StdfReader();
    reader.setUser(new MirOnlyUser());
    StdfSummarizer summarizer = new StdfSummarizer(null, false);
    reader.addRecordUser(summarizer);
    DataFileIterator iter = new DataFileIterator(new DataFile(f));
    // Each stream the iterator yields is read with the same reader and summarizer and filed under
    // the outer file f.
    while(iter.hasNext()) {
      Pair<DataFile,InputStream> nextDF = iter.next();
      try {
        reader.readFile(nextDF.second(), nextDF.first());
        // For example "#ABC-05_x.std" gives lot ABC and wafer 18, because hashed names move wafers
        // below 13 up by 13. "ABC-05_x.std" gives lot ABC and wafer "05". "#PTO-S13_x" keeps wafer
        // S13 because it does not parse as a number.
        String[] fileNameParts = f.getName().split("_");
        String lotStr = "";
        String waferStr = ""; // preferentially from file name
        if(fileNameParts.length >= 2) {
          String lotSubLotStr = fileNameParts[0];
          String[] lotSplit = lotSubLotStr.split("-");
          if(lotSplit.length == 2) {
            lotStr = lotSplit[0];
            waferStr = lotSplit[1];
            if(lotStr.startsWith("#")) {
              lotStr = lotStr.substring(1); // remove hash
              try {
                int waferInt = Integer.parseInt(waferStr);
                if(waferInt < 13) {
                  waferInt += 13;
                  waferStr = Integer.toString(waferInt);
                }
              } catch(NumberFormatException e) {
                // could have something else like PTO   // ie #PTO-S13
                
              }
            }
          }
        }
        StdfLotInsertion li = summarizer.getLotInsertion();
        if(li.getLot() == null) {
          System.err.format("Did not read lotid in %s\n", f.getAbsolutePath());
          // Returning ends the whole file, so any later streams are not read, though finally still
          // closes the current one.
          return;
        }
        MIR mir = li.getMir();
        
        // An empty name-derived lot falls back to the MIR lot id, and an empty wafer falls back to
        // the summarizer's sublot label.
        if(lotStr.isEmpty())
          lotStr = mir.getLot_id();
        Map<String,List<Pair<File,MIR>>> filesForLot = this.list.get(lotStr);
        if(filesForLot == null) {
          filesForLot = new TreeMap<>();
          this.list.put(lotStr, filesForLot);
        }
        if(waferStr.isEmpty())
          this.addSubLotEntryIfNeeded(filesForLot, li.getSubLotLabel(), f, mir);
        else
          this.addSubLotEntryIfNeeded(filesForLot, waferStr, f, mir);

      } catch(InvalidKeyException ik) {
        ik.printStackTrace();
      } catch(Throwable t) {
        t.printStackTrace();
      } finally {
        // Closes each stream even when reading it failed.
        nextDF.second().close();
      }
    }
  }
  
  private void addSubLotEntryIfNeeded(Map<String,List<Pair<File,MIR>>> filesForLot, String wafer, File f, MIR mir) {
    List<Pair<File,MIR>> files = filesForLot.get(wafer);
    if(files == null) {
      files = new ArrayList<>();
      filesForLot.put(wafer, files);
    }
    files.add(new Pair<>(f, mir));
  }
  
  /**
   * Decodes only STDF MIR (type 1, subtype 10) and WIR (type 2, subtype 10) records, and returns
   * null for every other record.
   */
  private static class MirOnlyUser extends SimpleStdfUser {
    @Override
    public DataRecord processRecord(int length, short type, 
        short subType, ByteBuffer buffer, long fileOffset) {
      DataRecord record = null;
      if(type == 1 && subType == 10) {
        record = new MIR();
        record.readRecord(buffer);
      } else if(type == 2 && subType == 10) {
        record = new WIR();
        record.readRecord(buffer);
      }
      return record;
    }
    
  }

}
