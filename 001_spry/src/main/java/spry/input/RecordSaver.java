package spry.input;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import spry.reader.stdf.FAR;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.PIR;
import spry.reader.stdf.PRR;
import spry.reader.stdf.PTR;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.WIR;
import spry.reader.stdf.WRR;

/**
 * Writes the records it is handed back out as STDF, in the byte order the FAR names, leaving out
 * those a filter excludes. On request it adds what the file lacks: a WIR before the first part of
 * a file without one, a WRR closing each wafer that has none (counting its parts), and an MRR at
 * the end. Without saveAllInfo, a PTR of a test already written keeps only its result fields.
 * The stream is flushed at the end, not closed.
 */
public class RecordSaver implements RecordUser {
	private static final long MISSING_COUNT = 4294967295L;

	private final OutputStream output;
	private final List<SaverExcludeFilter> filters = new ArrayList<SaverExcludeFilter>();
	private ByteOrder order = ByteOrder.LITTLE_ENDIAN;
	private boolean saveAllInfo = true;
	private boolean insertWir = false;
	private boolean insertWrr = false;
	private boolean insertMrr = false;

	private MIR mir;
	private WIR wafer;
	private boolean sawWir = false;
	private boolean sawMrr = false;
	private long partCount;
	private long goodCount;
	private final Set<Long> ptrTestsWritten = new HashSet<Long>();

	public RecordSaver(OutputStream output) {
		this.output = output;
	}

	public void addFilter(SaverExcludeFilter filter) {
		filters.add(filter);
	}

	public void setSaveAllInfo(boolean value) {
		saveAllInfo = value;
	}

	public void setInsertWir(boolean value) {
		insertWir = value;
	}

	public void setInsertWrr(boolean value) {
		insertWrr = value;
	}

	public void setInsertMrr(boolean value) {
		insertMrr = value;
	}

	@Override
	public void processRecord(DataRecord record, long offset) {
		if (record instanceof FAR) {
			order = ((FAR) record).getCpu_type() == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		} else if (record instanceof MIR) {
			mir = (MIR) record;
		} else if (record instanceof WIR) {
			closeWafer(((WIR) record).getStart_t());
			openWafer((WIR) record);
		} else if (record instanceof WRR) {
			wafer = null;
		} else if (record instanceof MRR) {
			sawMrr = true;
			closeWafer(((MRR) record).getFinish_t());
		} else if (insertWir && !sawWir && (record instanceof PIR || record instanceof PRR)) {
			WIR wir = new WIR();
			wir.setHead_num(record instanceof PIR ? ((PIR) record).getHead_num() : ((PRR) record).getHead_num());
			wir.setSite_grp((short) 255);
			wir.setStart_t(mir == null ? now() : mir.getStart_t());
			openWafer(wir);
			write(wir);
		}
		if (record instanceof PRR && wafer != null) {
			partCount++;
			if (!((PRR) record).isPartFailed() && !((PRR) record).isPartFailedInvalid()) goodCount++;
		}
		for (SaverExcludeFilter filter : filters) {
			if (!filter.includeRecord(record)) return;
		}
		write(record);
	}

	@Override
	public void finish() {
		closeWafer(now());
		if (insertMrr && !sawMrr) {
			MRR mrr = new MRR();
			mrr.setFinish_t(now());
			write(mrr);
			sawMrr = true;
		}
		try {
			output.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void openWafer(WIR wir) {
		wafer = wir;
		sawWir = true;
		partCount = 0;
		goodCount = 0;
	}

	/** Ends the open wafer, first writing its WRR when asked to insert missing ones. */
	private void closeWafer(long finishTime) {
		if (wafer != null && insertWrr) {
			WRR wrr = new WRR();
			wrr.setHead_num(wafer.getHead_num());
			wrr.setSite_grp(wafer.getSite_grp());
			wrr.setFinish_t(finishTime);
			wrr.setPart_cnt(partCount);
			wrr.setGood_cnt(goodCount);
			wrr.setRtst_cnt(MISSING_COUNT);
			wrr.setAbrt_cnt(MISSING_COUNT);
			wrr.setFunc_cnt(MISSING_COUNT);
			wrr.setWafer_id(wafer.getWafer_id());
			write(wrr);
		}
		wafer = null;
	}

	private void write(DataRecord record) {
		try {
			if (!saveAllInfo && record instanceof PTR && !ptrTestsWritten.add(((PTR) record).getTest_num())) {
				// header and TEST_NUM to RESULT (12 bytes); the test's other fields were written before
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				StdfRecordTypes.writeRecord(b, record, order);
				byte[] bytes = b.toByteArray();
				ByteBuffer.wrap(bytes).order(order).putShort(0, (short) 12);
				output.write(bytes, 0, 16);
			} else {
				StdfRecordTypes.writeRecord(output, record, order);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
