package spry.ext.etrendtech;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.part.PartInsertion;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfDataStore;
import spry.reader.stdf.StdfLotInsertion;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * Merges the STDF files of one wafer into one file and counts how often each die was tested.
 */
public class WaferMerger {

  /** A numeric wafer key gets two digits ("5" gives "05"); any other key is kept. */
  public String makeSublotStr(String sublot) {
    return sublot.matches("\\d+") ? String.format("%02d", Integer.parseInt(sublot)) : sublot;
  }

  /**
   * Loads the files in the order of their MIR start times, merges the later ones into the first,
   * lets mirEditor change the merged MIR and saves the result (gzipped when its name says so) to
   * the file that outputNamer names for that MIR.
   */
  public Pair<StdfDataStore, File> mergeWaferFiles(List<Pair<File, MIR>> files, String lotId, String sublotId,
      boolean deleteSuperseded, boolean recreateSummaries, Consumer<MIR> mirEditor, Function<MIR, File> outputNamer,
      PropertyChangeListener progress) throws IOException {
    List<Pair<File, MIR>> sorted = new ArrayList<>(files);
    sorted.sort(Comparator.comparingLong(p -> p.second.getStart_t()));
    System.out.format("Merge %d files of lot %s wafer %s\n", sorted.size(), lotId, sublotId);
    StdfDataStore merged = null;
    for (Pair<File, MIR> next : sorted) {
      StdfDataStore ds = (StdfDataStore) DataStoreFactory.getInstance().loadDataFile(new DataFile(next.first), progress,
          null, true, recreateSummaries);
      if (merged == null)
        merged = ds;
      else
        merged.mergeDataStore(ds, deleteSuperseded);
    }
    StdfLotInsertion li = merged.getLotInsertion();
    MIR mir = li.getMir();
    if (mirEditor != null) {
      mirEditor.accept(mir);
      // the insertion writes its fields back into the MIR on save
      li.setMir(mir);
    }
    File output = outputNamer.apply(mir);
    try (OutputStream os = FileUtils.isGzipped(output)
        ? new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(output)))
        : new BufferedOutputStream(new FileOutputStream(output))) {
      merged.save(os);
    }
    return new Pair<>(merged, output);
  }

  /**
   * The number of parts tested at each X (row) and Y (column) of the store, kept where it is
   * greater than testCountGreaterThan. Superseded parts count when "Include Original Results of
   * Retested Parts in Counts" is on.
   */
  public static Table<Short, Short, Integer> makePartLocationCounts(StdfDataStore ds, int testCountGreaterThan) {
    boolean includeSuperseded = NewOptionsManager.getInstance()
        .optionIsTrue("Include Original Results of Retested Parts in Counts");
    Table<Short, Short, Integer> counts = TreeBasedTable.create();
    for (PartInsertion part : ds.getPartResultHolder().getParts()) {
      if (!part.hasValidXY() || (part.isSuperseded() && !includeSuperseded))
        continue;
      Integer count = counts.get(part.getXLocation(), part.getYLocation());
      counts.put(part.getXLocation(), part.getYLocation(), count == null ? 1 : count + 1);
    }
    counts.cellSet().removeIf(cell -> cell.getValue() <= testCountGreaterThan);
    return counts;
  }
}
