package spry.input;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import spry.model.LotInsertion;
import spry.model.Test;
import spry.model.bin.BinSummary;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;
import spry.model.test.TestResult;
import spry.util.Pair;

/**
 * A source of model data read from a file. It tells its listeners what it finds, in file order;
 * a store built from it registers the listeners it needs.
 */
public abstract class AbstractDataSource {
	/** Fires "finishedAdding" once the whole source was read. */
	protected PropertyChangeSupport progressSupport = new PropertyChangeSupport(this);
	protected Consumer<LotInsertion> lotInsertionListener;
	/** Parts tested and failed over all heads and sites, from a summary record. */
	protected Consumer<Pair<Long, Long>> totalTestedListener;
	protected Consumer<BinSummary<?, ?>> binSummaryListener;
	/** Each record kept, with the index of the part it belongs to (-1 for none). */
	protected BiConsumer<DataRecord, Integer> dataRecordListener;
	protected Consumer<Void> partStartListener;
	protected Consumer<TestResult> testResultListener;
	protected Consumer<Test> testListener;
	protected Consumer<PartInsertion> partFinishListener;
	protected Consumer<String> textDataListener;
	/** A named test condition (name, value) that holds for the results that follow. */
	protected BiConsumer<String, String> setConditionListener;
	/** Only tests it matches keep their results; null keeps all. */
	protected TestFilter keepTestFilter;

	public void addPropertyChangeListener(PropertyChangeListener l) {
		progressSupport.addPropertyChangeListener(l);
	}

	public void setLotInsertionListener(Consumer<LotInsertion> l) {
		lotInsertionListener = l;
	}

	public void setTotalTestedListener(Consumer<Pair<Long, Long>> l) {
		totalTestedListener = l;
	}

	public void setBinSummaryListener(Consumer<BinSummary<?, ?>> l) {
		binSummaryListener = l;
	}

	public void setDataRecordListener(BiConsumer<DataRecord, Integer> l) {
		dataRecordListener = l;
	}

	public void setTestResultListener(Consumer<TestResult> l) {
		testResultListener = l;
	}

	public void setTestListener(Consumer<Test> l) {
		testListener = l;
	}

	public void setPartFinishListener(Consumer<PartInsertion> l) {
		partFinishListener = l;
	}

	public void setSetConditionListener(BiConsumer<String, String> l) {
		setConditionListener = l;
	}

	public void setKeepTestFilter(TestFilter filter) {
		keepTestFilter = filter;
	}
}
