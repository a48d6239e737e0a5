/*
 * Loads a STDF file into a record-based data store, reads a TDTF file into its own data store and
 * takes the first lot insertion from each. It copies insertion fields, equipment and wafer ids
 * from the TDTF insertion onto the STDF insertion, then saves the edited store. Each helper
 * overwrites a value only when the TDTF has one: it must be non-null, and for most strings
 * non-empty. Blank TDTF values therefore leave the STDF values in place. main turns the
 * command-line arguments into files, with defaults, and maps the outcome to an exit code.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import spry.input.DataFile;
import spry.input.TdtfReader;
import spry.model.ActualLotInsertion;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.SubLot;
import spry.model.equipment.Equipment;
import spry.util.FileUtils;
import spry.util.Pair;

/**
 * Apply the insertion, equipment and wafer information of a TDTF file to a
 * data store loaded from a STDF file.
 */
public class EditStdfFromTdtf {

	/**
	 * Copies fields from the TDTF insertion onto the STDF insertion and writes the edited STDF to
	 * newStdf (gzipped when its name says so). Any exception, including an unreadable file, is
	 * printed and yields false.
	 */
	public static boolean editStdf(File prevStdf, File tdtf, File newStdf)
			 {
		try {
			RecordBasedDataStore ds = DataStoreFactory
					.getInstance().loadDataFile(prevStdf);
			
			Pair<DataFile, DataStore> tdtfContents = TdtfReader.getDataStoreFromTdtf(tdtf);
			// Only the first insertion of each store is used; an empty store makes next() throw,
			// which the catch below turns into false.
			LotInsertion sourceLi = tdtfContents.second.getLotInsertions().iterator().next();
			LotInsertion destLi = ds.getLotInsertions().iterator().next();
			copyInsertion(sourceLi,destLi);
			copyEquipment(sourceLi, destLi);
			copyWaferIds(sourceLi,destLi);
			
			// The output is opened only after the STDF has been loaded, so newStdf may be the same
			// file as prevStdf, which is main's default.
			OutputStream output = new BufferedOutputStream(new FileOutputStream(newStdf));
			// The gzip stream wraps the buffered file stream, so closing it in the
			// try-with-resources writes the gzip trailer and closes the file.
			if(FileUtils.isGzipped(newStdf))
				output = new GZIPOutputStream(output);
			try (OutputStream o = output) { ds.save(o); }
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Test type, code and step, the program name and the three times are checked only for null, so
	 * an empty TDTF value overwrites them; the other strings must also be non-empty.
	 */
	private static void copyInsertion(LotInsertion source, LotInsertion dest) {
		if(source.getTestType() != null)
			dest.setTestType(source.getTestType());	
		if(source.getTestCode() != null)
			dest.setTestCode(source.getTestCode());	
		if(source.getTestStep() != null)
			dest.setTestStep(source.getTestStep());
		if(source.getProgram() != null && source.getProgram().getName() != null)
			dest.getProgram().setName(source.getProgram().getName());
		if(source.getProgram() != null && source.getProgram().getRevision() != null && !source.getProgram().getRevision().isEmpty())
			dest.getProgram().setRevision(source.getProgram().getRevision());
		if(source.getSubLotLabel() != null && !source.getSubLotLabel().isEmpty())
			dest.setSubLotLabel(source.getSubLotLabel());
		
		if(source.getSetupTime() != null)
			dest.setSetupTime(source.getSetupTime());
		if(source.getStartTime() != null)
			dest.setStartTime(source.getStartTime());
		if(source.getFinishTime() != null)
			dest.setFinishTime(source.getFinishTime());

		if(source.getOperator() != null && !source.getOperator().isEmpty())
			dest.setOperator(source.getOperator());
		if(source.getUserComment() != null && !source.getUserComment().isEmpty())
			dest.setUserComment(source.getUserComment());
		
		if(source.getTemperature() != null && !source.getTemperature().isEmpty())
			dest.setTemperature(source.getTemperature());
		if(source.getPartType() != null && !source.getPartType().isEmpty())
			dest.setPartType(source.getPartType());
		if(source.getOperation() != null && !source.getOperation().isEmpty())
			dest.setOperation(source.getOperation());
		if(source.getFoundry() != null && !source.getFoundry().isEmpty())
			dest.setFoundry(source.getFoundry());
	}
	
	/**
	 * When dest is null the source object itself is returned, so both insertions then share one
	 * Equipment; otherwise only the non-empty identifier and type are copied into dest.
	 */
	private static Equipment copyEquipmentEntry(Equipment source, Equipment dest) {
		if(source == null)
			return dest;
		if(dest == null)
			return source;
		if(source.getIdentifier() != null && !source.getIdentifier().isEmpty())
			dest.setIdentifier(source.getIdentifier());
		if(source.getType() != null && !source.getType().isEmpty())
			dest.setType(source.getType());
		
		return dest;
	}
	
	
	private static void copyEquipment(LotInsertion source, LotInsertion dest) {
		dest.setTesterNode(copyEquipmentEntry(source.getTesterNode(), dest.getTesterNode()));
		dest.setProbeCard(copyEquipmentEntry(source.getProbeCard(), dest.getProbeCard()));
		dest.setHandler(copyEquipmentEntry(source.getHandler(), dest.getHandler()));
		dest.setLoadBoard(copyEquipmentEntry(source.getLoadBoard(), dest.getLoadBoard()));
		
		// The DIB, cable, contactor and laser are copied only when both insertions are
		// ActualLotInsertion.
		if(source instanceof ActualLotInsertion && dest instanceof ActualLotInsertion) {
			ActualLotInsertion sourceALI = (ActualLotInsertion) source;
			ActualLotInsertion destALI = (ActualLotInsertion) dest;
			destALI.setDib(copyEquipmentEntry(sourceALI.getDib(), destALI.getDib()));
			destALI.setCable(copyEquipmentEntry(sourceALI.getCable(), destALI.getCable()));
			destALI.setContactor(copyEquipmentEntry(sourceALI.getContactor(), destALI.getContactor()));
			destALI.setLaser(copyEquipmentEntry(sourceALI.getLaser(), destALI.getLaser()));
		}
	}
	
	
	/**
	 * Pairs wafers by position in each set's iteration order: with source {A, B} and dest {X, Y},
	 * X takes A's id and Y takes B's id.
	 */
	private static void copyWaferIds(LotInsertion source, LotInsertion dest) {
		Set<SubLot> sourceWafers = source.getWafers();
		if(sourceWafers ==null || sourceWafers.isEmpty())
			return;
		
		Set<SubLot> destWafers = dest.getWafers();
		// Counts that differ, for example 3 TDTF wafers against 2 STDF wafers, skip the id copy
		// entirely.
		if(destWafers == null || destWafers.size() != sourceWafers.size())
			return;
		
		Iterator<SubLot> destIter = destWafers.iterator();
		for(SubLot sw : sourceWafers) {
			SubLot dw = destIter.next();
			if(sw.getId() != null && !sw.getId().isEmpty())
				dw.setId(sw.getId());
		}
	}
	
	/**
	 * @param args
	 *            in order: STDF, [optional] TDTF to apply, [optional] name of
	 *            modified STDF.
	 */
	public static void main(String[] args) {
		// Exit codes: 2 for no arguments, 3 for a missing input file, 1 when editStdf fails and 0
		// on success.
		if (args.length == 0) {
			System.err
					.println("spry.stdf.converter.EditStdfFromTdtf <Stdf name> [TDTF name] [edited Stdf name]");
			System.exit(2);
		}
		File stdf = new File(args[0]);
		// Without a second argument the TDTF path is the STDF's absolute path plus ".tdtf", so
		// lot.stdf pairs with lot.stdf.tdtf.
		File tdtf = args.length > 1 ? new File(args[1]) : (new File(
				stdf.getAbsolutePath() + ".tdtf"));
		// Without a third argument the edited data replaces the input STDF.
		File updatedStdf = args.length > 2 ? new File(args[2]) : stdf;
		if (!stdf.exists()) {
			System.err
					.println("STDF " + stdf.getAbsolutePath() + " does not exist");
			System.exit(3);
		}
		if (!tdtf.exists()) {
			System.err
					.println("TDTF " + tdtf.getAbsolutePath() + " does not exist");
			System.exit(3);
		}
		boolean success = editStdf(stdf,tdtf,updatedStdf);
		System.exit(success ? 0 : 1);
	}
}
