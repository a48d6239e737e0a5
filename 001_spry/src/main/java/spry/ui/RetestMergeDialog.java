package spry.ui;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.bin.BinSummary;
import spry.model.bin.HardBin;

/**
 * Asks which hard bins of the first (initial test) file were sent to retest: its bins are listed
 * with their counts, the failing ones checked. getSelectedBins gives the checked bins
 * (none when the dialog was cancelled).
 */
public class RetestMergeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Map<HardBin, JCheckBox> boxes = new TreeMap<>();

	private final Set<HardBin> selectedBins = new TreeSet<>();

	public RetestMergeDialog(List<RecordBasedDataStore> dataStores) {
		super(QuickEditApp.getInstance().getFrame(), "Retested Bins", true);
		Map<HardBin, Long> counts = new TreeMap<>();
		if (!dataStores.isEmpty()) {
			for (LotInsertion li : dataStores.get(0).getLotInsertions()) {
				for (BinSummary<HardBin, ?> s : li.getHardBinSummaries().getCombinedSummaries().values()) {
					counts.merge(s.getBin(), s.getTotalPartsInBin(), Long::sum);
				}
			}
		}
		counts.forEach((bin, n) -> boxes.put(bin, new JCheckBox(bin.getNumber() + " " + (bin.getName() == null ? "" : bin.getName())
				+ " (" + n + " parts)", Boolean.FALSE.equals(bin.isPassing()))));
	}

	/** Shows the dialog and waits until it is closed. */
	public void draw() {
		JPanel list = new JPanel();
		list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
		list.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		list.add(new JLabel(boxes.isEmpty() ? "The first file has no hard bins." : "Hard bins of the first file that were retested:"));
		boxes.values().forEach(list::add);
		JButton ok = new JButton("Merge");
		ok.addActionListener(e -> {
			boxes.forEach((bin, box) -> {
				if (box.isSelected()) {
					selectedBins.add(bin);
				}
			});
			dispose();
		});
		JButton cancel = new JButton(new DialogCancelAction(this));
		Box buttons = Box.createHorizontalBox();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	/** The hard bins checked when Merge was chosen. */
	public Set<HardBin> getSelectedBins() {
		return selectedBins;
	}
}
