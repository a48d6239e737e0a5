/*
 * Builds a scrollable, printable lot summary report out of stacked Swing tables: a header grid of
 * program and lot details, tested/pass/fail totals, soft- and hard-bin totals, optional per-site
 * bin tables and a per-test failure table. Data enters through recreateLists, which sums the lot
 * insertions' counts and builds the private table models on the calling thread. It then switches
 * to the Swing event thread to attach those models to the reused tables and rebuild the box layout
 * in redrawView. Which tables and columns exist is decided by NewOptionsManager flags read during
 * each rebuild. The same models feed export and printing through getAllModels, getModel and the
 * row and width measures.
 */
package spry.ui;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Font;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.BasicSummaryList;
import spry.model.DataStore;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.SubLot;
import spry.model.SummaryGroup;
import spry.model.Test;
import spry.model.TestedCounts;
import spry.model.bin.Bin;
import spry.model.bin.BinHardnessMatcher;
import spry.model.bin.BinSummary;
import spry.model.bin.BinSummaryList;
import spry.model.bin.HardBin;
import spry.model.bin.SoftBin;
import spry.model.equipment.TestSiteGroup;
import spry.model.equipment.TesterHeadSite;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.BinSiteSummaryModel;
import spry.model.tables.SummaryModel;
import spry.model.tables.TestSiteSummaryModel;
import spry.model.test.TestBinMapping;
import spry.model.util.ResultsSummary;
import spry.model.util.SummaryList;
import spry.model.util.TableModelMerger;
import spry.reader.stdf.MIR;
import spry.reader.stdf.StdfLotInsertion;
import spry.ui.pro.chart.CombinedChartSaveAsListener;
import spry.ui.pro.chart.TableBasedAnalysis;
import spry.ui.util.NumberRenderer;
import spry.ui.util.TableColumnAdjuster;
import spry.ui.util.TableUtils;
import spry.ui.view.AbstractModelView;
import spry.ui.view.NewModelView;
import spry.util.Counter;
import spry.util.NewOptionChangeListener;
import spry.util.NewOptionsManager;
import spry.util.Pair;
import spry.util.SortUtils;
import spry.util.StringUtils;

/**
 * The eight JTable fields are created once and never replaced. Each rebuild swaps in new models
 * through setModel, so listeners and client properties registered on the tables by
 * addMouseListener stay attached across rebuilds.
 */
public class LotSummaryPanel extends AbstractModelView implements TableBasedAnalysis, NewOptionChangeListener {
  private JTable totalTestedTable = new JTable();
  private JTable softBinTotalTable = new JTable();
  private JTable hardBinTotalTable = new JTable();
  private JTable softBinSiteTable = new JTable();
  private JTable hardBinSiteTable = new JTable();
  private JTable binLotSublotTable = new JTable();
  private JTable testFailureTable = new JTable();
  private JTable testHeaderTable = new JTable();
  /**
   * Holds every table in constructor order. The printing measures and addMouseListener walk this
   * list whether or not a table is currently placed in the view.
   */
  private List<JTable> tables;
  public static final String SHOW_ALL_PASSED_SITES = "Show Tests with 0 Failures";
  /**
   * The two INCLUDE_ option names decide, at model-build and layout time, whether each bin
   * category gets its total model, its site model and its place in the report.
   */
  public static final String INCLUDE_SOFT_BIN_IN_SUMMARY = "Include Soft Bins in Summary";
  public static final String INCLUDE_HARD_BIN_IN_SUMMARY = "Include Hard Bins in Summary";
  private BasicSummaryList<TesterHeadSite> basicSummaryList = null;
  private List<Test> testList;
  private TestBinMapping testBinMapping;
  private BinSiteSummaryModel softBinSiteModel;
  private BinSiteSummaryModel hardBinSiteModel;
  private BinSiteSummaryModel binLotSublotModel;
  private BinTotalModel<SoftBin> softBinTotalModel;
  private BinTotalModel<HardBin> hardBinTotalModel;
  private TotalTestedModel totalTestedModel;
  private TestSiteSummaryModel testSiteFailureModel;
  private SummaryHeaderModel summaryHeaderModel;
  private List<LotInsertion> lotInsertions;
  /**
   * Lot-wide totals summed by recreateLists from every lot insertion. TotalTestedModel copies them
   * into its Total column when it is constructed, so they must be set before initTableModels runs.
   */
  private long totalTested = 0, totalPassed = 0, totalFailed = 0;
  /**
   * Captured from "Include Site Results" on each rebuild. It decides whether the site bin tables
   * are laid out and how the failure table is sorted.
   */
  private boolean useSiteSummaries = false;
  private JComponent panel;
  private JScrollPane scrollPane = new JScrollPane();
  private Font boldFont = null;

  /**
   * Registers all eight tables so their headers share one bold font. No models are attached until
   * recreateLists runs.
   */
  public LotSummaryPanel() {
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    tables = new ArrayList<JTable>(5);
    addTable(totalTestedTable);
    addTable(softBinTotalTable);
    addTable(softBinSiteTable);
    addTable(hardBinTotalTable);
    addTable(hardBinSiteTable);
    addTable(binLotSublotTable);
    addTable(testFailureTable);
    addTable(testHeaderTable);
  }

  /**
   * The first call derives a bold copy of that table's header font, keeping its name and size, and
   * every later table reuses it. Any failure is printed rather than thrown, so one bad table does
   * not stop construction.
   */
  private void addTable(JTable table) {
    try {
      tables.add(table);
      if (boldFont == null) {
        Font existing = table.getTableHeader().getFont();
        boldFont = new Font(existing.getName(), Font.BOLD, existing.getSize());
      }
      table.getTableHeader().setFont(boldFont);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Gives one column a bold renderer. It is skipped when the table has fewer columns than asked
   * for, for example before a model has given the table its columns.
   */
  private void makeColumnBold(JTable table, int column) {
    if (table.getColumnModel().getColumnCount() > column) {
      TableColumn tc = table.getColumnModel().getColumn(column);
      tc.setCellRenderer(TableUtils.getRendererForFont(boldFont));
    }
  }

  @Override
  public void recreateModel(spry.model.DataStore value) throws IllegalAccessException, InstantiationException {
    if (value instanceof RecordBasedDataStore) {
      recreateLists(value);
    }
  }

  @Override
  public void close() {
    // Detaches this panel from the global options manager so it no longer receives option
    // callbacks.
    NewOptionsManager.getInstance().removeListener(this);
  }

  /**
   * Fits the column widths, wraps the table in its own vertical box and appends it with a 5-pixel
   * gap. The horizontal glue keeps the table left-aligned at its preferred width. Swing shows a
   * header automatically only for a table inside its own JScrollPane, which these tables are not,
   * so addHeaderSeparately places the header as a separate row above the body.
   */
  private void addTable(Box b, JTable t, boolean addHeaderSeparately, int headerHeight) {
    adjustColumns(t);
    Box localBox = Box.createVerticalBox(); // Used to separate the header row here
    Box hBox = Box.createHorizontalBox();
    hBox.setInheritsPopupMenu(true);
    hBox.add(t);
    hBox.add(Box.createHorizontalGlue());
    if (addHeaderSeparately) {
      Box headerBox = Box.createHorizontalBox();
      headerBox.setInheritsPopupMenu(true);
      headerBox.add(t.getTableHeader());
      headerBox.add(Box.createHorizontalGlue());
      localBox.add(headerBox);
      localBox.add(hBox);
    } else {
      localBox.add(hBox);
    }
    b.add(localBox);
    b.add(Box.createVerticalStrut(5));
  }

  private void adjustColumns(JTable t) {
    // Sizes each column to fit both its header text and its cell contents. The sorter listeners
    // run this again after every re-sort.
    TableColumnAdjuster tca = new TableColumnAdjuster(t);
    tca.setColumnHeaderIncluded(true);
    tca.setColumnDataIncluded(true);
    tca.adjustColumns();
  }

  /**
   * Replaces the report content with a fresh vertical box on each call, so the previous layout is
   * dropped rather than edited. The order is header, totals, soft-bin totals with optional site
   * table, hard-bin totals with optional site table, then test failures. Bold columns are applied
   * last, after the tables have column models built from their current models.
   */
  private void redrawView() {
    // Create a box to hold the display components
    panel = Box.createVerticalBox();

    Box panelBox = (Box) panel;
    addTable(panelBox, testHeaderTable, true, 30);
    addTable(panelBox, totalTestedTable, true, 30);

    if (NewOptionsManager.getInstance().optionIsTrue(LotSummaryPanel.INCLUDE_SOFT_BIN_IN_SUMMARY)) {
      addTable(panelBox, softBinTotalTable, true, 30);
      if (this.useSiteSummaries) {
        addTable(panelBox, softBinSiteTable, true, 30);
      }
    }
    if (NewOptionsManager.getInstance().optionIsTrue(LotSummaryPanel.INCLUDE_HARD_BIN_IN_SUMMARY)) {
      addTable(panelBox, hardBinTotalTable, true, 30);
      if (this.useSiteSummaries) {
        addTable(panelBox, hardBinSiteTable, true, 30);
      }
    }
    addTable(panelBox, testFailureTable, true, 30);
    setClientProperties(panel);
    // The same box serves as the on-screen viewport content and as the printable view.
    scrollPane.setViewportView(panel);
    setView(scrollPane);
    setPrintableView(panel);
    makeColumnsBold();
  }

  @Override
  public void createView() {
    // When called off the event thread, this blocks the caller until the layout is built. An
    // interruption, or an exception thrown by redrawView, is logged and swallowed, leaving
    // whatever view existed before.
    if (SwingUtilities.isEventDispatchThread()) {
      redrawView();
    } else {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            redrawView();
          }
        });
      } catch (InterruptedException ie) {
        Logger.getLogger("spry.ui").info(ie.toString());
        return;
      } catch (InvocationTargetException ite) {
        Logger.getLogger("spry.ui").info(ite.toString());
        ite.printStackTrace();
        return;
      }
    }
  }

  @Override
  public int compareTo(NewModelView other) {
    // Every such view compares equal, so this one imposes no ordering among views.
    return 0;
  }

  @Override
  public void optionValueChanged(String optionName, Object newValue) {
  }

  @Override
  public TableModel getModel() {
    // Combines the models chosen by getAllModels into one table model, in that list's order.
    return TableModelMerger.mergeTableModels(getAllModels());
  }

  /**
   * The lot/sublot bin model requires at least two insertions plus the lots or sublots option. For
   * example, a single insertion never gets one, even with both options on.
   */
  private boolean useLotSublotTable() {
    return lotInsertions != null && lotInsertions.size() > 1 && (NewOptionsManager.getInstance().optionIsTrue("Include Lots")
        || NewOptionsManager.getInstance().optionIsTrue("Include Sublots"));
  }

  Logger logger = Logger.getLogger("spry.ui");

  @Override
  public Collection<TableModel> getAllModels() {
    // List order sets the order of the merged output: header, totals, soft bins, hard bins,
    // lot/sublot bins, then test failures. Each per-site bin model travels with its bin-total
    // model under the same option.
    ArrayList<TableModel> modelList = new ArrayList<TableModel>();
    modelList.add(summaryHeaderModel);
    modelList.add(totalTestedModel);
    if (NewOptionsManager.getInstance().optionIsTrue(LotSummaryPanel.INCLUDE_SOFT_BIN_IN_SUMMARY)) {
      modelList.add(softBinTotalModel);
      modelList.add(softBinSiteModel);
    }
    if (NewOptionsManager.getInstance().optionIsTrue(LotSummaryPanel.INCLUDE_HARD_BIN_IN_SUMMARY)) {
      modelList.add(hardBinTotalModel);
      modelList.add(hardBinSiteModel);
    }
    if (useLotSublotTable()) {
      modelList.add(binLotSublotModel);
    }
    modelList.add(testSiteFailureModel);
    return modelList;
  }

  /**
   * Pulls the summary list, test-to-bin mapping and insertions from the store. A null store is
   * ignored.
   */
  private void recreateLists(DataStore dataStore) {
    if (dataStore == null) {
      return;
    }
    recreateLists(dataStore.getPartResultHolder().getBasicSummaryList(), dataStore.getTestBinMapping(), dataStore.getLotInsertions());
  }

  /**
   * Main rebuild entry point. Totals are summed across insertions: for example, insertions
   * counting tested 100, failed 10, good 90 and tested 50, failed 5, good 45 give 150 tested, 15
   * failed and 135 passed. Models are then built on the calling thread. Table wiring and layout
   * run on the event thread, immediately if already there; otherwise they are queued with
   * invokeLater, so this method returns before the view updates.
   */
  public void recreateLists(BasicSummaryList<TesterHeadSite> newBasicSummaryList, TestBinMapping testBinMapping, List<LotInsertion> insertions) {
    this.testBinMapping = testBinMapping;
    useSiteSummaries = NewOptionsManager.getInstance().optionIsTrue("Include Site Results");
    basicSummaryList = newBasicSummaryList;
    totalTested = 0;
    totalPassed = 0;
    totalFailed = 0;

    this.lotInsertions = insertions;
    long altTotalTested = 0;
    long altTotalFailed = 0;
    long altTotalPassed = 0;
    // A null insertion list leaves all three totals at zero.
    if (insertions != null) {
      for (LotInsertion li : insertions) {
        TestedCounts testedPassed = li.getTestedCounts();
        altTotalTested += testedPassed.getTested();
        altTotalFailed += testedPassed.getFailed();
        altTotalPassed += testedPassed.getGood();
      }
    }

    totalTested = altTotalTested;
    totalPassed = altTotalPassed;
    totalFailed = altTotalFailed;

    // The tests are copied and sorted by Test's natural order. A missing summary list or test
    // collection gives an empty list.
    if (basicSummaryList != null && basicSummaryList.getTests() != null) {
      testList = new ArrayList(basicSummaryList.getTests());
    } else {
      testList = Lists.newArrayList();
    }

    Collections.sort(testList);

    // Must follow the assignments above, because the model constructors read lotInsertions and the
    // three totals.
    initTableModels();
    if (SwingUtilities.isEventDispatchThread()) {
      recreateModelsOnEventThread();
      redrawView();
    } else {
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          recreateModelsOnEventThread();
          redrawView();
        }
      });
    }
  }

  /**
   * Attaches the freshly built models to the existing tables, then configures their columns.
   * setModel comes first because configColumns and the renderer assignments address columns that
   * exist only once a table has built its column model from the new model. Any failure is printed,
   * so the redraw queued after this still runs.
   */
  private void recreateModelsOnEventThread() {
    try {
      testHeaderTable.setModel(summaryHeaderModel);

      NewOptionsManager om = NewOptionsManager.getInstance();
      if (om.optionIsTrue("Include Site Results")) {
        initBinSiteTables();
      }
      initBinTotalTable();
      if (useLotSublotTable()) {
        initOneBinSiteTable(binLotSublotModel, binLotSublotTable);
      }
      totalTestedTable.setModel(totalTestedModel);

      summaryHeaderModel.configColumns(testHeaderTable);
      totalTestedModel.configColumns(totalTestedTable);
      if (softBinSiteModel != null) {
        softBinSiteModel.configColumns(softBinSiteTable);
      }
      if (hardBinSiteModel != null) {
        hardBinSiteModel.configColumns(hardBinSiteTable);
      }
      if (softBinTotalModel != null) {
        softBinTotalModel.configColumns(softBinTotalTable);
      }

      if (hardBinTotalModel != null) {
        hardBinTotalModel.configColumns(hardBinTotalTable);
      }

      initTestFailureTable();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Builds every model from lotInsertions according to the current options. A disabled bin
   * category has its total model set to null, which makes recreateModelsOnEventThread skip that
   * category's column setup. Site models are created only with "Include Site Results". Their last
   * constructor argument follows the total models' hard flag, false for soft and true for hard.
   * The lot/sublot model receives the negation of the soft-bin option in that position.
   */
  private void initTableModels() {
    try {
      summaryHeaderModel = new SummaryHeaderModel();
      NewOptionsManager om = NewOptionsManager.getInstance();
      if (om.optionIsTrue(INCLUDE_SOFT_BIN_IN_SUMMARY)) {
        softBinTotalModel = new BinTotalModel<SoftBin>(lotInsertions, false);
        if (om.optionIsTrue("Include Site Results")) {
          softBinSiteModel = new BinSiteSummaryModel<SoftBin>(lotInsertions, false, false, true, false);
        }
      } else {
        softBinTotalModel = null;
      }
      if (om.optionIsTrue(INCLUDE_HARD_BIN_IN_SUMMARY)) {
        hardBinTotalModel = new BinTotalModel<HardBin>(lotInsertions, true);
        if (om.optionIsTrue("Include Site Results")) {
          hardBinSiteModel = new BinSiteSummaryModel<HardBin>(lotInsertions, false, false, true, true);
        }
      } else {
        hardBinTotalModel = null;
      }
      if (useLotSublotTable()) {
        binLotSublotModel = new BinSiteSummaryModel<>(lotInsertions, om.optionIsTrue("Include Lots"),
                om.optionIsTrue("Include Sublots"), false, !om.optionIsTrue(INCLUDE_SOFT_BIN_IN_SUMMARY));
      }
      totalTestedModel = new TotalTestedModel(lotInsertions, false);

      testSiteFailureModel = new TestSiteSummaryModel(this.useSiteSummaries, lotInsertions);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Makes the label columns bold: column 0 of the totals table and columns 0 and 2 of the header
   * grid.
   */
  private void makeColumnsBold() {
    // Set column 0 to be bold
    if (totalTestedTable != null && totalTestedModel != null) {
      makeColumnBold(totalTestedTable, 0);
    }

    if (testHeaderTable != null && summaryHeaderModel != null) {
      makeColumnBold(testHeaderTable, 0);
      makeColumnBold(testHeaderTable, 2);
    }
  }

  private void initBinSiteTables() {
    if (NewOptionsManager.getInstance().optionIsTrue(INCLUDE_SOFT_BIN_IN_SUMMARY)) {
      initOneBinSiteTable(softBinSiteModel, softBinSiteTable);
    }
    if (NewOptionsManager.getInstance().optionIsTrue(INCLUDE_HARD_BIN_IN_SUMMARY)) {
      initOneBinSiteTable(hardBinSiteModel, hardBinSiteTable);
    }
  }

  /**
   * Reuses the given table for a site model. One shared percent renderer, left-aligned with
   * exactly two decimals, goes on every other column from 3 upward; for example, an 8-column model
   * gets it on columns 3, 5 and 7. Rows start sorted by column 0 ascending, and widths are
   * refitted after every re-sort.
   */
  private void initOneBinSiteTable(BinSiteSummaryModel model, JTable table) {
    table.setModel(model);

    NumberRenderer pctRenderer = NumberRenderer.getPercentRenderer();
    pctRenderer.setHorizontalAlignment(SwingConstants.LEFT);
    ((NumberFormat) pctRenderer.getFormatter()).setMinimumFractionDigits(2);
    ((NumberFormat) pctRenderer.getFormatter()).setMaximumFractionDigits(2);
    for (int i = 3; i < model.getColumnCount(); i += 2) {
      table.getColumnModel().getColumn(i).setCellRenderer(pctRenderer);
    }

    TableRowSorter<BinSiteSummaryModel> sorter = new TableRowSorter();
    sorter.setModel(model);
    List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
    sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
    sorter.setSortKeys(sortKeys);
    table.setRowSorter(sorter);
    sorter.addRowSorterListener(new RowSorterListener() {

      @Override
      public void sorterChanged(RowSorterEvent e) {
        adjustColumns(table);
      }
    });
  }

  private void initBinTotalTable() {
    if (NewOptionsManager.getInstance().optionIsTrue(INCLUDE_SOFT_BIN_IN_SUMMARY)) {
      initOneBinTable(softBinTotalTable, softBinTotalModel);
    }
    if (NewOptionsManager.getInstance().optionIsTrue(INCLUDE_HARD_BIN_IN_SUMMARY)) {
      initOneBinTable(hardBinTotalTable, hardBinTotalModel);
    }
  }

  /**
   * Sorts rows by column 0 ascending. Column 3 holds the Total percentage as formatted text from
   * BinTotalModel.getValueAt, so it gets SortUtils' percentage comparator instead of the sorter's
   * default for that column.
   */
  private void initOneBinTable(JTable binTable, BinTotalModel binModel) {
    binTable.setModel(binModel);

    TableRowSorter<BinTotalModel> sorter = new TableRowSorter();
    sorter.setModel(binModel);

    List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
    sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
    sorter.setSortKeys(sortKeys);
    sorter.setComparator(3, SortUtils.getPercentageSorter());
    binTable.setRowSorter(sorter);

    sorter.addRowSorterListener(new RowSorterListener() {

      @Override
      public void sorterChanged(RowSorterEvent e) {
        adjustColumns(binTable);
      }
    });
  }

  /**
   * With site summaries, rows are ordered by columns 1, 2 and then 3, all ascending. Otherwise a
   * single key sorts column 3 descending. sort() applies the keys at once. The soft- and hard-bin
   * columns are located through the model's own indices, and the test-to-bin mapping is handed to
   * the model last.
   */
  private void initTestFailureTable() {
    testFailureTable.setModel(testSiteFailureModel);
    TableRowSorter<TestSiteSummaryModel> sorter = new TableRowSorter();
    sorter.setModel(testSiteFailureModel);

    List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
    if (this.useSiteSummaries) {
      sortKeys.add(new RowSorter.SortKey(1, SortOrder.ASCENDING));
      sortKeys.add(new RowSorter.SortKey(2, SortOrder.ASCENDING));
      sortKeys.add(new RowSorter.SortKey(3, SortOrder.ASCENDING));
    } else {
      sortKeys.add(new RowSorter.SortKey(3, SortOrder.DESCENDING));
    }
    sorter.setSortKeys(sortKeys);
    testFailureTable.setRowSorter(sorter);
    sorter.sort();
    // The soft and hard bin columns are aligned left.
    DefaultTableCellRenderer leftRenderer = new DefaultTableCellRenderer();
    leftRenderer.setHorizontalAlignment(SwingConstants.LEFT);
    testFailureTable.getColumnModel().getColumn(testSiteFailureModel.getSoftBinIndex()).setCellRenderer(leftRenderer);
    testFailureTable.getColumnModel().getColumn(testSiteFailureModel.getHardBinIndex()).setCellRenderer(leftRenderer);

    testSiteFailureModel.setTestBinMapping(testBinMapping);
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  /**
   * panel is created by redrawView, so this must be called after the view is built. The listener
   * goes on the scroll pane and the panel. A combined save-as listener is registered on the panel,
   * each table and each table header. Each table's parent is set to inherit its popup menu, so a
   * table area without its own menu uses its container's.
   */
  @Override
  public void addMouseListener(MouseListener ml) {
    this.scrollPane.addMouseListener(ml);
    this.panel.addMouseListener(ml);
    CombinedChartSaveAsListener cl = new CombinedChartSaveAsListener();
    setClientProperties(panel);
    cl.add(panel);
    for (JTable table : tables) {
      if (table.getParent() != null) {
        ((JComponent) table.getParent()).setInheritsPopupMenu(true);
      }
      setClientProperties(table);
      cl.add(table);

      if (table.getTableHeader() != null) {
        setClientProperties(table.getTableHeader());
        cl.add(table.getTableHeader());
      }
    }
  }

  public List<JTable> getTables() {
    return tables;
  }

  /**
   * For printing, each of the eight tables counts its rows plus one header row, including tables
   * not currently laid out. For example, the 10-row header grid and the 5-row totals table alone
   * contribute 11 + 6 = 17.
   */
  @Override
  public int getRowCount() {
    int count = 0;
    for (JTable table : tables) {
      count += table.getRowCount() + 1; // Add in header rows
    }
    return count;
  }

  @Override
  public double getTotalColumnWidth() {
    double maxWidth = 0.0;
    for (JTable table : tables) {
      double tableWidth = table.getColumnModel().getTotalColumnWidth();
      if (tableWidth > maxWidth) {
        maxWidth = tableWidth;
      }
    }
    return maxWidth;
  }

  @Override
  public double getRowHeight() {
    double maxHeight = 0.0;
    for (JTable table : tables) {
      double rowHeight = table.getRowHeight();
      if (rowHeight > maxHeight) {
        maxHeight = rowHeight;
      }
    }
    return maxHeight;
  }

  @Override
  public double getRowMargin() {
    double maxMargin = 0.0;
    for (JTable table : tables) {
      double tableMargin = table.getRowMargin();
      if (tableMargin > maxMargin) {
        maxMargin = tableMargin;
      }
    }
    return maxMargin;
  }

  @Override
  public double getHeaderHeight() {
    // There is no shared header. Each table's header is counted as a row in getRowCount instead.
    return 0.0;
  }

  @Override
  public JTableHeader getTableHeader() {
    return null;
  }

  /**
   * A fixed 10-by-4 grid: columns 0 and 2 hold labels, and columns 1 and 3 hold the matching
   * values. Values come from the first lot insertion, from its MIR record when that insertion is
   * STDF-based, and from one of its site groups. Registered listeners are stored, but no code here
   * fires change events, and edits are ignored.
   */
  private class SummaryHeaderModel implements TableModel {

    private ArrayList<TableModelListener> listeners;
    private String flow, facility, subLotString;
    private Date setupTime;
    private LotInsertion insertion;

    /**
     * Reads lotInsertions when constructed. The flow ID, facility ID and setup time come from the
     * MIR record, with the raw setup time converted by makeDate; all three stay null without one.
     */
    public SummaryHeaderModel() {
      listeners = new ArrayList();
      flow = null;
      facility = null;
      setupTime = null;
      subLotString = null;
      insertion = null;
      if (lotInsertions != null && lotInsertions.size() > 0) {
        insertion = lotInsertions.get(0); //we simply want the first lot insertion
      }
      if (insertion != null && insertion instanceof StdfLotInsertion) {
        MIR mir = ((StdfLotInsertion) insertion).getMir();
        if (mir != null) {
          flow = mir.getFlow_id();
          facility = mir.getFacil_id();
          setupTime = AbstractDataStoreBasedTableModel.makeDate(mir.getSetup_t());
        }
      }
    }

    /**
     * Builds one string per insertion. Wafer IDs are joined with commas, and the sublot label is
     * appended after "/" unless it already matches a wafer ID. Without wafers the label is used
     * alone, and with neither the insertion contributes an empty string. The TreeSet sorts and
     * removes duplicates before joining with ", "; for example, {"S", "W1,W2/S"} gives "S,
     * W1,W2/S". The result is cached in subLotString.
     */
    private String getSubLotString() {
      final Set<String> values = Sets.newTreeSet();
      if (lotInsertions != null) {
        for (LotInsertion li : lotInsertions) {
          List<String> waferStrs = null;
          if (!li.getWafers().isEmpty()) {
            waferStrs = Lists.newArrayList();
            for (SubLot wafer : li.getWafers()) {
              waferStrs.add(wafer.getId());
            }
          }
          String value = "";
          if (waferStrs != null && !waferStrs.isEmpty()) {
            value = waferStrs.stream().collect(Collectors.joining(","));
          }

          if (li.getSubLotLabel() != null && !li.getSubLotLabel().isEmpty()) {
            if (value.length() > 0 && !waferStrs.contains(li.getSubLotLabel())) {
              value = value + "/";
              value = value + li.getSubLotLabel();
            } else if (value.length() <= 0) {
              value = li.getSubLotLabel();
            }

          }
          values.add(value);
        }
      }
      Joiner joiner = Joiner.on(", ").skipNulls();
      subLotString = joiner.join(values);
      return subLotString;
    }

    public void configColumns(JTable table) {
      if (table == null) {
        return;
      }
      // Fixes the two label columns, 0 and 2, at 150 pixels. A null table is ignored.
      TableUtils.fixColumn(table, 0, 150);
      TableUtils.fixColumn(table, 2, 150);
    }

    @Override
    public void addTableModelListener(TableModelListener listener) {
      listeners.add(listener);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public int getColumnCount() {
      return 4;
    }

    @Override
    public String getColumnName(int columnIndex) {
      return "";
    }

    @Override
    public int getRowCount() {
      return 10;
    }

    @Override
    public Object getValueAt(int row, int col) {
      // The loop leaves sg holding the last site group the map's values yield. Without groups it
      // stays null, and the loadboard, card and handler cells show an empty string.
      TestSiteGroup sg = null;
      if (insertion != null && insertion.getSiteGroups() != null) {
        Collection<TestSiteGroup> groups = insertion.getSiteGroups().values();
        for (TestSiteGroup tsg : groups) {
          sg = tsg;
        }
      }

      if (col == 0) {
        switch (row) {
          case 0:
            return "Program Name";
          case 1:
            return "Flow ID";
          case 2:
            return "Loadboard #";
          case 3:
            return "Tester ID";
          case 4:
            return "Test Temp";
          case 5:
            return "User Text";
          case 6:
            return "Test Code";
          case 7:
            return "Wafer/Sublot ID";
          case 8:
            return "Lot Start";
          case 9:
            return "Lot Finish";
          default:
            return "";
        }
      }
      if (col == 1) {
        switch (row) {
          case 0:
            return insertion == null || insertion.getProgram() == null ? null : insertion.getProgram().toString();
          case 1:
            return flow;
          case 2:
            return sg == null ? "" : sg.getLoadBoard();
          case 3:
            return insertion == null ? null : insertion.getTesterNode();
          case 4:
            return insertion == null ? null : insertion.getTemperature();
          case 5:
            return insertion == null ? null : insertion.getUserComment();
          case 6:
            return insertion == null ? null : insertion.getTestCode();
          case 7:
            // Computed on the first request and reused afterwards for the life of this model.
            return subLotString == null ? getSubLotString() : subLotString;
          case 8:
            return StringUtils.makeDateTime(setupTime);
          case 9:
            return insertion == null ? null : StringUtils.makeDateTime(insertion.getFinishTime());
        }
      }
      if (col == 2) {
        switch (row) {
          case 0:
            return "Program Rev";
          case 1:
            return "Lot ID";
          case 2:
            return "Card ID";
          case 3:
            return "Part Number   ";
          case 4:
            return "Handler ID";
          case 5:
            return "Handler Type";
          case 6:
            return "Test Mode";
          case 7:
            return "Operator";
          case 8:
            return "First Test";
          case 9:
            return "Facility";
          default:
            return "";
        }
      }
      if (col == 3) {
        switch (row) {
          case 0:
            return insertion == null || insertion.getProgram() == null ? "" : insertion.getProgram().getRevision();
          case 1:
            return insertion == null ? "" : insertion.getId();
          case 2:
            return sg == null ? "" : sg.getProbeCard();
          case 3:
            return insertion == null ? "" : insertion.getPartType();
          case 4:
            return sg == null ? "" : sg.getHandler();
          case 5:
            return sg == null ? "" : sg.getHandlerType();
          case 6:
            return insertion == null ? "" : insertion.getTestMode();
          case 7:
            return insertion == null ? "" : insertion.getOperator();
          case 8:
            return insertion == null ? null : StringUtils.makeDateTime(insertion.getStartTime());
          case 9:
            return facility;
          default:
            return "";
        }
      }
      return "";
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public void removeTableModelListener(TableModelListener listener) {
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
  }

  /**
   * Returns without touching the list unless lots or sublots are included. Otherwise it sorts
   * liList in place by LotInsertion's natural order, which reorders the caller's list, here the
   * panel's shared lotInsertions. The handler is called for each insertion only when "Include
   * Lots" is on; with only "Include Sublots" the list is sorted but no handler runs.
   */
  private void traverseLotsForModel(List<LotInsertion> liList, Consumer<LotInsertion> lotHandler) {
    boolean includeSublots = NewOptionsManager.getInstance().optionIsTrue("Include Sublots");
    boolean includeLots = NewOptionsManager.getInstance().optionIsTrue("Include Lots");
    if (includeLots || includeSublots) {
      Collections.sort(liList);
    } else {
      return;
    }
    for (LotInsertion li : liList) {
      if (includeLots) {
        if (lotHandler != null) {
          lotHandler.accept(li);
        }
      }
    }
  }

  /**
   * Five rows (Tested, Pass, Fail, Start, Finish) by a label column plus one column per entry.
   * Entry 0 is the Total built from the panel's totals. Per-lot entries appended by addLot follow,
   * each possibly followed by its sublot or wafer entries. entries, columnNames and startFinish
   * grow together, so index i of each describes table column i + 1.
   */
  private class TotalTestedModel implements TableModel {

    private ArrayList<TableModelListener> listeners;
    private DecimalFormat countFormat;//The format of the count to display
    private DecimalFormat pctFormat;
    private ArrayList<TestedCounts> entries;
    private ArrayList<String> columnNames;
    private ArrayList<Pair<Date, Date>> startFinish;

    public TotalTestedModel(List<LotInsertion> liList, boolean useBins) {
      listeners = new ArrayList();
      entries = new ArrayList();
      initFormats();
      TestedCounts total = new TestedCounts();
      total.setFailed(totalFailed);
      total.setGood(totalPassed);
      total.setTested(totalTested);
      entries.add(total);
      columnNames = new ArrayList();
      startFinish = new ArrayList();
      // The Total column's span: the earliest start and latest finish across all insertions,
      // filled in below regardless of the lot options.
      final Pair<Date, Date> allStartEnd = new Pair(null, null);
      startFinish.add(allStartEnd);

      columnNames.add("Total");
      if (liList != null) {
        liList.forEach(li -> updateAllStartEnd(allStartEnd, li));
        if (NewOptionsManager.getInstance().optionIsTrue("Include Sublots")
                || NewOptionsManager.getInstance().optionIsTrue("Include Lots")) {
          LotSummaryPanel.this.traverseLotsForModel(liList, li -> addLot(li));
        }
      }
    }

    /**
     * A stored time is replaced when it is still unset, or when the insertion's time is non-null
     * and earlier (for start) or later (for finish). An unset slot accepts the insertion's value
     * even when that value is null.
     */
    private void updateAllStartEnd(Pair<Date, Date> allStartEnd, LotInsertion li) {
      if (allStartEnd.first == null || (li.getStartTime() != null && li.getStartTime().before(allStartEnd.first))) {
        allStartEnd.first = li.getStartTime();
      }
      if (allStartEnd.second == null || (li.getFinishTime() != null && li.getFinishTime().after(allStartEnd.second))) {
        allStartEnd.second = li.getFinishTime();
      }
    }
    /**
     * Maps each lot column name to its running counts, so insertions sharing a name sum into one
     * column.
     */
    Map<String, TestedCounts> lotInsertionCounts = Maps.newTreeMap();

    /**
     * The column name is the lot's text, with "#" and the test stage appended when "Separate Lots
     * by Test Stage" is on and a stage is present. Lots without a name share " Unnamed Lot". The
     * first insertion for a name creates the column and its start/finish; later ones add their
     * counts, so two insertions of lot A tested 100 and 40 give one "A" column showing 140.
     */
    private void addLot(LotInsertion li) {
      boolean excludeSuperseded = !(NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts"));
      final TestedCounts lotCounts = li.getTestedCounts();
      Lot lot = li.getLot();
      String useName = " Unnamed Lot";
      if (lot != null && lot.toString() != null && !lot.toString().isEmpty()) {
        if (NewOptionsManager.getInstance().optionIsTrue("Separate Lots by Test Stage")
                && li.getTestStage() != null && !li.getTestStage().isEmpty()) {
          useName = lot.toString() + "#" + li.getTestStage();
        } else {
          useName = lot.toString();
        }
      }

      TestedCounts lastLotEntry = lotInsertionCounts.get(useName);
      if (lastLotEntry == null) {
        // The lot's column sums into a copy, so the insertion's own counts stay as they are.
        lastLotEntry = new TestedCounts();
        lastLotEntry.setTested(lotCounts.getTested());
        lastLotEntry.setGood(lotCounts.getGood());
        lastLotEntry.setFailed(lotCounts.getFailed());
        entries.add(lastLotEntry);
        lotInsertionCounts.put(useName, lastLotEntry);
        columnNames.add(useName);
        startFinish.add(new Pair(li.getStartTime(), li.getFinishTime()));
      } else {
        lastLotEntry.setTested(lastLotEntry.getTested() + lotCounts.getTested());
        lastLotEntry.setGood(lastLotEntry.getGood() + lotCounts.getGood());
        lastLotEntry.setFailed(lastLotEntry.getFailed() + lotCounts.getFailed());
      }

      // With sublots included, an insertion without a wafer list adds one column labelled with its
      // sublot label, showing the insertion's own counts object.
      if (NewOptionsManager.getInstance().optionIsTrue("Include Sublots")) {
        if (li.getWafers() == null) {
          //one sublot for the whole lot insertion
          entries.add(lotCounts);
          startFinish.add(new Pair(li.getStartTime(), li.getFinishTime()));
          columnNames.add(li.getSubLotLabel());
        } else {
          // Otherwise each wafer gets a column counted from its parts. Failed-invalid parts are
          // skipped, and superseded parts are skipped unless original results of retested parts
          // are included. Each remaining part counts as tested and as either failed or passed.
          // Every wafer column takes the insertion's start and finish times.
          for (SubLot wafer : li.getWafers()) {
            Counter tested = new Counter();
            Counter failed = new Counter();
            Counter passed = new Counter();
            li.getPartResultHolder().getPartsForWafer(wafer).forEach(p -> {
              if (!p.isFailedInvalid() && (!excludeSuperseded || !p.isSuperseded())) {
                tested.increment();
                if (p.isPartFailed()) {
                  failed.increment();
                } else {
                  passed.increment();
                }
              }
            });
            TestedCounts waferCounts = new TestedCounts();
            waferCounts.setTested(tested.getCount());
            waferCounts.setGood(passed.getCount());
            waferCounts.setFailed(failed.getCount());
            entries.add(waferCounts);
            startFinish.add(new Pair(li.getStartTime(), li.getFinishTime()));
            columnNames.add(wafer.toString());
          }
        }
      }

    }

    /**
     * countFormat prints whole numbers without grouping. pctFormat multiplies a fraction by 100,
     * keeps two decimals and wraps it as " (...%)", so 0.9 becomes " (90.00%)".
     */
    private void initFormats() {
      countFormat = (DecimalFormat) NumberFormat.getInstance();
      countFormat.applyPattern("#######0");
      pctFormat = (DecimalFormat) NumberFormat.getInstance();
      pctFormat.applyPattern(" (##0.00%)");
    }

    /**
     * Every column, including the label column, is fixed at 150 pixels.
     */
    public void configColumns(JTable table) {
      for (int i = 0; i < getColumnCount(); i++) {
        TableUtils.fixColumn(table, i, 150);
      }
    }

    @Override
    public void addTableModelListener(TableModelListener listener) {
      listeners.add(listener);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return String.class;
    }

    @Override
    public int getColumnCount() {
      return 1 + entries.size();
    }

    /**
     * The label column has a blank heading. Column c takes name c - 1 because entries start at
     * column 1.
     */
    @Override
    public String getColumnName(int col) {
      if (col == 0) {
        return "";
      }
      return columnNames.get(col - 1);
    }

    @Override
    public int getRowCount() {
      return 5;
    }

    @Override
    public Object getValueAt(int row, int col) {
      if (col == 0) {
        switch (row) {
          case 0:
            return "Tested";
          case 1:
            return "Pass (%)";
          case 2:
            return "Fail (%)";
          case 3:
            return "Start";
          case 4:
            return "Finish";
        }
      }
      {
        // A column past the last entry yields an empty cell.
        TestedCounts values = null;
        try {
          values = entries.get(col - 1);
        } catch (IndexOutOfBoundsException i) {
          return null;
        }

        if (row == 0) {
          return countFormat.format(values.getTested());
        }
        // Shows the count followed by its share of good plus failed, not of tested. For example,
        // good 90 and failed 10 give "90 (90.00%)" and "10 (10.00%)".
        if (row == 1 || row == 2) {
          long count = (row == 1 ? values.getGood() : values.getFailed());
          double countPct = (double) count / (double) (values.getGood() + values.getFailed());
          return countFormat.format(count) + pctFormat.format(countPct);
        }
        if (row == 3) {
          // Guards a column that has no start/finish pair recorded.
          if (startFinish.size() < col) {//If for some reason we can't determine any start/finish time...
            return null;
          }
          return startFinish.get(col - 1).first == null ? "" : StringUtils.makeDateTime(startFinish.get(col - 1).first);
        }
        if (row == 4) {
          if (startFinish.size() < col) {
            return null;
          }

          return startFinish.get(col - 1).second == null ? "" : StringUtils.makeDateTime(startFinish.get(col - 1).second);
        }
      }
      return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public void removeTableModelListener(TableModelListener listener) {
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
  }

  /**
   * Rows are bins. The columns are bin number, bin name, then a Count/% pair for each summary
   * list: Total first, then one per sublot group when "Include Sublots" is on. The constructor
   * filters the rows that the inherited makeLists places in bsList, pads them with filler bins and
   * sorts them. useHardBin selects hard or soft summaries for one generic implementation.
   */
  private class BinTotalModel<B extends Bin<B>> extends SummaryModel<BinSummary<B, ?>> {

    private boolean useHardBin = false;

    private boolean showEmpty = false;

    private boolean addMissing = false;

    /**
     * Numbers of synthetic hard-bin rows added without data. Their count cells show 0 and their
     * percent cells stay empty.
     */
    private Set<Integer> fillerBins = Sets.newTreeSet();

    boolean excludeSuperseded = false;

    boolean includeSublots = false;

    /**
     * Index 0 is the Total list. headerLabels runs parallel to it and supplies each column pair's
     * heading.
     */
    private List<BinSummaryList<?, B>> bslList;

    private List<String> headerLabels = Lists.newArrayList();

    /**
     * A null insertion list leaves only the bin number and name columns.
     */
    public BinTotalModel(List<LotInsertion> liList, boolean useHardBin) {
      super(NewOptionsManager.getInstance().optionIsTrue("Include Lots"),
              NewOptionsManager.getInstance().optionIsTrue("Include Sublots"),
              false);
      bslList = new ArrayList();
      this.useHardBin = useHardBin;
      this.showEmpty = NewOptionsManager.getInstance().optionIsTrue("Show Empty Bins");
      if (useHardBin && showEmpty) {
        addMissing = true;
      }
      this.excludeSuperseded = !(NewOptionsManager.getInstance().optionIsTrue("Include Original Results of Retested Parts in Counts"));
      this.includeSublots = NewOptionsManager.getInstance().optionIsTrue("Include Sublots");
      if (liList == null) {
        return;
      }
      BinSummaryList<?, B> totalBsl = new BinSummaryList<>();
      bslList.add(totalBsl);
      headerLabels.add("Total");
      // The inherited makeLists fills totalBsl and bsList from the insertions, with a matcher
      // built from the hardness flag.
      makeLists(totalBsl, liList, new BinHardnessMatcher(useHardBin));
      List<ResultsSummary<?, ?>> tempList = Lists.newArrayList();
      Set<Integer> seenBins = Sets.newTreeSet();
      // Keeps summaries that have parts, or every summary when "Show Empty Bins" is on, and
      // records each kept bin number.
      for (ResultsSummary<?, ?> n : this.bsList) {
        @SuppressWarnings("unchecked")
        BinSummary<B, ?> bs = (BinSummary<B, ?>) n;
        if (bs != null && (showEmpty || (bs.getTotalPartsInBin() > 0))) {
          tempList.add(bs);
          seenBins.add(bs.getBin().getNumber());
        }
      }
      // For hard bins with "Show Empty Bins", numbers 1 to 32 missing from the data get zero-count
      // filler rows, and only bin 1 is marked passing. For example, data holding bins 1 and 5 adds
      // fillers 2 to 4 and 6 to 32.
      if (addMissing) {
        for (int i = 1; i < 33; ++i) {
          fillerBins.add(i);
        }
        fillerBins.removeAll(seenBins);
        fillerBins.forEach(i -> {
          HardBin fillerBin = new HardBin(i);
          fillerBin.setPassing(i == 1);
          BinSummary<HardBin, SummaryGroup> filler = new BinSummary<HardBin, SummaryGroup>(null, fillerBin);
          filler.setTotalPartsInBin(0L);
          tempList.add(filler);
        });
      }
      bsList = tempList;
      // Rows are ordered by their summary keys' natural order.
      bsList.sort((bs1, bs2) -> bs1.getSummaryKey().compareTo(bs2.getSummaryKey()));
    }

    /**
     * Fixes the last column, the final percent column, at its current preferred width.
     */
    public void configColumns(JTable table) {
      if (table == null) {
        return;
      }
      int last = getColumnCount() - 1;
      TableUtils.fixColumn(table, last, table.getColumnModel().getColumn(last).getPreferredWidth());
    }

    /**
     * Copies each combined summary that passes shouldInclude into sl under its summary key. With
     * sublots included, the group's own list also becomes a new column pair labelled with the
     * group's text, in the order groups arrive.
     */
    @Override
    protected void addSummariesToList(SummaryGroup group, SummaryList groupBsl, SummaryList sl, boolean includeSite, Function<ResultsSummary<?, ?>, Boolean> shouldInclude) {
      if (groupBsl == null) {
        return;
      }
      int sum = 0;
      Collection<ResultsSummary> summaries = groupBsl.getCombinedSummaries().values();
      for (Iterator iterator = summaries.iterator(); iterator.hasNext();) {
        ResultsSummary oldCombinedBs = (ResultsSummary) iterator.next();
        if (shouldInclude.apply(oldCombinedBs)) {
          sl.addValue(oldCombinedBs.getSummaryKey(), null, oldCombinedBs);
        }
      }

      if (includeSublots) {
        bslList.add((BinSummaryList) groupBsl);
        headerLabels.add(group.toString());
      }
    }

    @Override
    protected Comparator getComparator() {
      // Summaries that are null or have no bin sort after all others. The rest follow the bins'
      // own ordering.
      return new Comparator<BinSummary<B, ? extends Object>>() {
        @Override
        public int compare(BinSummary<B, ? extends Object> t, BinSummary<B, ? extends Object> t1) {
          if (t == null || t.getBin() == null) {
            return (t1 == null || t1.getBin() == null) ? 0 : 1;
          }
          if (t1 == null || t1.getBin() == null) {
            return -1;
          }
          return t.getBin().compareTo(t1.getBin());
        }
      };
    }

    @Override
    protected SummaryList getSummaryList(LotInsertion li) {
      if (li == null) {
        return null;
      }
      return useHardBin ? li.getHardBinSummaries() : li.getSoftBinSummaries();
    }

    /**
     * Column 0 holds Bin objects and column 1 names. After those, even columns are Long counts and
     * odd columns are percentages returned as formatted text.
     */
    @Override
    public Class<?> getColumnClass(int col) {
      if (col == 0) {
        return Bin.class;
      }
      if (col == 1) {
        return String.class;
      }
      int mod = col % 2;
      if (mod == 0) {
        return Long.class;
      } else {
        return String.class;
      }
    }

    @Override
    public int getColumnCount() {
      // Two fixed columns plus two per summary list, so a Total-only table has 4.
      return 2 + 2 * bslList.size();
    }

    @Override
    public String getColumnName(int col) {
      // Index col / 2 - 1 picks the label: columns 2 and 3 give "Total Count" and "Total %", and
      // columns 4 and 5 use the second label. A missing label leaves the bare " Count" or " %".
      String prefix = useHardBin == Boolean.TRUE ? "Hard " : "Soft ";
      if (col == 0) {
        return prefix + "Bin #";
      }
      if (col == 1) {
        return prefix + "Bin Name";
      }
      int headerIndex = col / 2 - 1;
      String header = headerLabels.size() > headerIndex ? headerLabels.get(headerIndex) : "";
      String value = col % 2 == 0 ? " Count" : " %";
      if (!header.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append(header);
        sb.append(value);
        return sb.toString();
      }
      return value;
    }

    @Override
    public int getRowCount() {
      if (bsList == null) {
        return 0;
      }
      return bsList.size();
    }

    /**
     * Caches, per summary list, the sum of getTotal over its combined summaries. It is filled on
     * the first cell that needs it and serves as the percent denominator.
     */
    Map<BinSummaryList, Long> totalTestedByBsl = Maps.newHashMap();

    @Override
    public Object getValueAt(int row, int col) {

      // Column pairs map to lists by (col - 2) / 2; column 5, for example, is list 1's percent.
      // Filler rows skip the lookup and keep binTotal and tested at 0, so their count cell shows 0
      // and their percent cell is null.
      B rowUnit = (B) bsList.get(row).getSummaryKey();

      if (rowUnit == null) {

        return null;
      } else if (col == 0) {
        return rowUnit;
      } else if (col == 1) {

        return rowUnit.getName();
      }
      if (bslList.size() <= (col - 2) / 2) {
        return null;
      }
      // Each summary list supplies a count column and a percent column
      BinSummaryList<?, B> bsl = bslList.get((col - 2) / 2);
      Long binTotal = 0L;
      Long tested = 0L;
      if (!fillerBins.contains(rowUnit.getNumber())) {
        Map combinedMap = bsl.getCombinedSummaries();
        Map<B, BinSummary<B, ?>> combined = (Map<B, BinSummary<B, ?>>) combinedMap;
        // getTotal returns 0 for a bin that this list has no summary for.
        binTotal = getTotal(combined.get(rowUnit));
        tested = this.totalTestedByBsl.get(bsl);
        if (tested == null) {
          tested = combined.values().stream().map((BinSummary<B, ?> binSum) -> getTotal(binSum)).collect(Collectors.summingLong(l -> l));
          totalTestedByBsl.put(bsl, tested);
        }
      }

      if (binTotal == null) {
        return null;
      }
      if (0 == col % 2) {
        return binTotal;
      }
      // No percentage is shown when the list counted no parts. Otherwise, for example, 25 parts of
      // 200 gives 0.125, formatted as "12.50%".
      if (tested == null || tested == 0) {
        return null;
      }
      double binPct = 0;
      {
        if (tested > 0 && binTotal > 0) {
          binPct = (double) binTotal / tested;
        }
      }
      DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
      format.applyPattern("0.00%");
      return format.format(binPct);
    }

    /**
     * Counts the parts in the bin, minus superseded ones when original results of retested parts
     * are excluded. For example, 30 parts with 4 superseded gives 26.
     */
    private long getTotal(BinSummary bs) {
      if (bs == null) {
        return 0;
      }
      if (excludeSuperseded) {
        return bs.getTotalPartsInBin() - bs.getSupersededPartsInBin();
      }
      return bs == null ? 0 : bs.getTotalPartsInBin();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
    }
  }
}
