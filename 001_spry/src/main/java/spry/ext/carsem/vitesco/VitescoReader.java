/*
 * Watches a MES directory and, for each MES listing of lot and substrate rows, reads the XML
 * device maps whose names hold that lot id and rewrites the matching FSP zip archives into the
 * output directory, with each lot's mfg number put in. run checks all six directories, handles the
 * MES files already present, then passes readNewMesFile to a StdfMonitor for files that arrive
 * later. readNewMesFile parses rows into LotSubstrate objects and hands them to readLotXmlFiles.
 * That method moves each XML to the success or fail directory according to readXmlFile.
 * readXmlFile streams StAX events to fill in PO, devices and dlpNum, then calls readFspFiles and
 * readOneFsp, which copy every zip entry line by line.
 */
package spry.ext.carsem.vitesco;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import spry.stdf.converter.StdfMonitor;

public class VitescoReader {
  private File fspDir;
  private File mesDir;
  private File xmlDir;
  private File outputDir;
  private File successDir;
  private File failDir;
  
  /**
   * Arguments are taken by position: FSP, MES, XML, output, success and fail directories. With
   * fewer than six the process exits with status 1, and it exits with 0 once run returns.
   */
  public static void main(String[] args) {
    if(args.length < 6) {
      System.err.println("VitescoReader <FSP dir> <MES dir> <XML dir> <output dir>");
      System.exit(1);
    }
    VitescoReader reader = new VitescoReader();
    reader.fspDir = new File(args[0]);
    reader.mesDir = new File(args[1]);
    reader.xmlDir = new File(args[2]);
    reader.outputDir = new File(args[3]);
    reader.successDir = new File(args[4]);
    reader.failDir = new File(args[5]);
    reader.run();
    System.exit(0);
  }
  
  /**
   * Prints why a path is unusable and returns false when it is missing or is not a directory.
   */
  public boolean validateDir(File f) {
    if(!f.exists()) {
      System.err.println(f.getAbsolutePath() + " does not exist");
      return false;
    }
    if(!f.isDirectory()) {
      System.err.println(f.getAbsolutePath() + " is not a directory");
      return false;
    }
    return true;
  }
  
  /**
   * The checks short-circuit, so the first bad directory stops the rest and nothing is processed.
   * MES files already present are read before the monitor starts.
   */
  public void run() {
    if(!validateDir(xmlDir) || !validateDir(mesDir) || !validateDir(fspDir) || !validateDir(outputDir) ||
         !validateDir(successDir) || !validateDir(failDir))
      return;
    
    // First, run over the MES files already present.
    for(File f : mesDir.listFiles())
      this.readNewMesFile(f.toPath());
    
    // Now be ready for new ones
    StdfMonitor monitor = new StdfMonitor(mesDir.toPath(), null, this::readNewMesFile, null);
    monitor.run();
    return;
  }
  
  
  
  /**
   * Returns true when at least one SubstrateMap id matched a MES row. lots must be non-empty
   * because the LotId check reads its first element, and readLotXmlFiles guarantees this.
   */
  private boolean readXmlFile(File xml, List<LotSubstrate> lots) {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Turns off resolution of external entities, so entity references in the XML are not fetched
    // from outside the file.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    System.out.println("read " + xml.getName());
    try(BufferedInputStream is = new BufferedInputStream(new FileInputStream(xml))) {
      XMLEventReader reader = factory.createXMLEventReader(is);
      LotSubstrate matchedLot = null;
      List<LotSubstrate> matchedLots = new ArrayList<>();
      // True from a DeviceIdMap start to its end, so Id elements and text outside a device map are
      // ignored.
      boolean readingDeviceIds = false;
      // Set when an Id element starts and cleared when it ends, so only text inside the open Id
      // reaches a device. It stays null when the Id lacks X or Y.
      Device currentDevice = null;
      while(reader.hasNext()) {
        XMLEvent event = reader.nextEvent();
        switch(event.getEventType()) {
        case XMLStreamConstants.START_ELEMENT:
          String startElement = event.asStartElement().getName().getLocalPart();
          switch(startElement) {
            case "DeviceIdMap":
              readingDeviceIds = true;
              break;
            case "PoNo":
              // The PO goes to the lot of the latest matched SubstrateMap. A PoNo that comes
              // before any match is dropped.
              if(matchedLot != null)
                matchedLot.po = getAtt(event.asStartElement().getAttributes(), "PoNumber");
              break;
            // Each SubstrateMap start replaces the current lot. A substrate id missing from the
            // MES list sets it to null, so the Id elements that follow are ignored until the next
            // match. Every matched lot is kept for the FSP copy.
            case "SubstrateMap":
              String substrateId = getAtt(event.asStartElement().getAttributes(), "SubstrateId");
              matchedLot = lots.stream().filter(l -> l.substrateId.equals(substrateId)).findAny().orElse(null);
              if(matchedLot != null)
                matchedLots.add(matchedLot);
              break;
            case "Id":
              if(readingDeviceIds && matchedLot != null) {
                currentDevice = this.addDevice(event.asStartElement().getAttributes(), matchedLot);
              }
              break;
            case "LotId":
              String lotId = getAtt(event.asStartElement().getAttributes(), "LotNumber");
              // The lot id is only compared with the first MES row. A mismatch is printed and
              // parsing goes on.
              if(!lotId.equals(lots.get(0).lotId))
                System.err.format("Found unexpected lotid %s in xml %s for lots %s\n", 
                                  lotId, xml.getName(), lots.get(0).lotId);
              break;
          }
          break;
        case XMLStreamConstants.END_ELEMENT:
          String endElement = event.asEndElement().getName().getLocalPart();
          if(endElement.equals("DeviceIdMap")) {
            readingDeviceIds = false;
          } else if(endElement.equals("Id")) {
            currentDevice = null;
          }
          break;
        case XMLStreamConstants.CHARACTERS:
          if(readingDeviceIds) {
            String value = event.asCharacters().getData();
            // Only the first DMC with a '*' seen for a lot sets dlpNum, as the text before the
            // first '*'. For example, "AB12*0007" gives "AB12".
            if(currentDevice != null) {
              // Text inside an open Id element becomes that device's DMC string.
              currentDevice.dmc = value;
              // really should check that subsequent matches the first one.....
              if(matchedLot.dlpNum == null && value.contains("*"))
                matchedLot.dlpNum = value.substring(0, value.indexOf("*"));
            }
          }
          break;
        default:
          break;
        }
      }
      // Success means some lot matched. If copying its FSP files fails, the error is printed but
      // the XML still counts as a success.
      if(!matchedLots.isEmpty()) {
        // copy the fsps
        for(LotSubstrate lot : matchedLots) {
          try {
            readFspFiles(lot);
          } catch(IOException io) {
            io.printStackTrace();
          }
        }
        return true;
      }
      System.err.println("Did not match lot substrate in " + xml);
      return false;      
    } catch(XMLStreamException xse) {
      xse.printStackTrace();
      return false;
    } catch(IOException io) {
      io.printStackTrace();
      return false;
    }
  }
  
  /**
   * XML files are chosen by the lot id of the first MES row only. Each file is moved after parsing
   * so it is not read again for a later MES file, and if the move fails the file stays where it
   * is.
   */
  private void readLotXmlFiles(List<LotSubstrate> lots) {
    if(lots.isEmpty())
      return;
    File[] matchedXML = xmlDir.listFiles(file -> file.getName().contains(lots.get(0).lotId));
    for(File f : matchedXML) {
      boolean success = this.readXmlFile(f, lots);
      File destDir = success ? successDir : failDir;
      try {
        Files.move(f, new File(destDir, f.getName()));
      } catch(IOException io) {
        io.printStackTrace();
      }
    }
  }

  /**
   * Skips empty lines, lines starting with "MES", and lines that do not split into exactly four
   * comma fields. For example "L1,x,S01,M9" gives lotId L1, substrateId S01 and mfgNum M9, and
   * field 1 is not used. On an IOException the rows read so far are still passed on.
   */
  private void readNewMesFile(Path mesPath) {
    List<LotSubstrate> lotSubstrates = new ArrayList<>();
    try(BufferedReader reader = new BufferedReader(new FileReader(mesPath.toFile()))) {
          while(reader.ready()) {
            String line = reader.readLine();
            if((line != null) && !line.isEmpty() && !line.startsWith("MES")) {
              line = line.trim();
              String[] fields = line.split(",");
              if(fields.length == 4) {
                LotSubstrate lot = new LotSubstrate();
                lot.lotId = fields[0];
                lot.substrateId = fields[2];
                lot.mfgNum = fields[3];
                lotSubstrates.add(lot);
              }
            }
          }
    } catch(IOException io) {
      io.printStackTrace();
    }
    this.readLotXmlFiles(lotSubstrates);
  }
  
  private static class Lot {
    private Table<String, String, Device> xyDevices = TreeBasedTable.create();
    private String lotId;
    private String po;
    private String substrateId;
    private String mfgNum;
    
  }
  
  /**
   * Picks zip files whose names contain the substrate id, matching the "zip" suffix in any case.
   * Returns false when none are found. Any existing output of the same name is deleted, and the
   * new output is built from all of them.
   */
  private boolean readFspFiles(LotSubstrate lot) throws IOException {
    File[] lotFiles = fspDir.listFiles(file -> file.getName().contains(lot.substrateId) && file.getName().toLowerCase().endsWith("zip"));
    if(lotFiles.length == 0) {
      System.err.println("Could not find any fsp files for " + lot.lotId + " dlp " + lot.dlpNum);
      return false;
    }
    // The name combines the MES mfg number with the PO from the XML. It reads "...-null.zip"
    // when no PoNo came after the substrate matched. The entries of every matching archive go
    // into this one output.
    String outName = String.format("%s-%s.zip", lot.mfgNum, lot.po);
    File outF = new File(outputDir, outName);
    System.out.println("Output is " + outF.getAbsolutePath());
    if(outF.exists())
      outF.delete();
    try(FileOutputStream fos = new FileOutputStream(outF)) {
      ZipOutputStream zipOut = new ZipOutputStream(fos);
      for(File fspFile : lotFiles) {
        ZipFile zip = new ZipFile(fspFile);
        Enumeration<? extends ZipEntry> entries = zip.entries();

        while(entries.hasMoreElements()) {
          ZipEntry nextEntry = entries.nextElement();
          readOneFsp(nextEntry, zip.getInputStream(nextEntry), lot, zipOut);
        }
        zip.close();
      }
      // Closing zipOut writes the archive's closing directory. Without this the output would not
      // be a readable zip.
      zipOut.close();
    } 
    return true; 
  }
  
  /**
   * Copies one entry under its own name, splitting each trimmed line on '|' (escaped because split
   * takes a regex) and putting mfgNum in the fourth field. For example "A|B|C|D|E" with mfgNum M9
   * becomes "A|B|C|M9|E". Lines with fewer than four fields are copied unchanged apart from the
   * trim, and trailing empty fields are lost in the split.
   */
  private boolean readOneFsp(ZipEntry input, InputStream is, LotSubstrate lot, ZipOutputStream zipOut) throws IOException {
    
    try(BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
      ZipEntry newZ = new ZipEntry(input.getName());
      zipOut.putNextEntry(newZ);
      while(reader.ready()) {
        String line = reader.readLine();
        if(line == null)
          break;
        String[] fields = line.trim().split("\\|");
        // write the mfg to the field3
        if(fields.length >= 4)
          fields[3] = lot.mfgNum;

        String outStr = Arrays.stream(fields).collect(Collectors.joining("|"));
        System.out.println("outstr from " + line + " is " + outStr);
        zipOut.write((outStr + "\n").getBytes());
      }
    }
    return true;
  }
  
  /**
   * Returns the value of the first attribute whose QName string equals target, or null when there
   * is none. A namespaced attribute prints as "{ns}name" and so does not match a bare name.
   */
  private String getAtt(Iterator<Attribute> attIter, String target) {
    while(attIter.hasNext()) {
      Attribute nv = attIter.next();
      if(nv.getName().toString().equals(target))
        return nv.getValue();
    }
    return null;    
  }
  
  /**
   * Returns null without storing anything when X or Y is missing. Otherwise the device is stored
   * with row X and column Y as strings, and a later Id with the same pair replaces the earlier
   * one.
   */
  private Device addDevice(Iterator<Attribute> attIter, LotSubstrate lot) {
    String x = null, y = null;
    while(attIter.hasNext()) {
      Attribute nv = attIter.next();
      if(nv.getName().toString().equals("Y"))
        y = nv.getValue();
      else if(nv.getName().toString().equals("X"))
        x = nv.getValue();
    }
    if((x == null) || (y == null))
      return null;
    Device device = new Device(x, y);
    lot.xyDevices.put(x, y, device);
    return device;
  }
  
  /**
   * Coordinates stay as the attribute strings, and dmc is filled later from the Id element's text.
   */
  private static class Device {
    String x, y, dmc;

    public Device(String x, String y) {
      this.x = x;
      this.y = y;
    }
  }
  
  /**
   * Holds one MES row, plus the PO, dlpNum and device table that are filled in from the XML.
   */
  private static class LotSubstrate {
    private Table<String, String, Device> xyDevices = TreeBasedTable.create();
    private String lotId = null, po = null, substrateId = null, mfgNum = null;
    private String dlpNum = null;
  }
}
