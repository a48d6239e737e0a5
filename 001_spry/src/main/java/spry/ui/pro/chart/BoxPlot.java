package spry.ui.pro.chart;

import com.google.common.collect.Lists;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.BoxAndWhiskerToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BoxAndWhiskerRenderer;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerItem;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.test.FunctionalTest;
import spry.model.test.NumericResult;
import spry.model.test.TestResultScaler;
import spry.model.util.GroupResults;
import spry.util.NewOptionsManager;

/**
 * Partitioned boxplot of the broken-out result values for a single test.
 */
public class BoxPlot extends PartTestChart {
    private int totalKeyLength = 0;
    private int maxKeyLength = 0;
    private int groupingLevels = 2;

    /**
     * Constructor
     * @param ds The data store from which to obtain the data. The test results look-up might
     * be defined by DataSet or GroupSet, depending on the subtype of this chart and whether
     * the data store contains DataSets or not.
     * @param tests The tests to chart.
     */
    public BoxPlot(DataStore ds, List<Test> tests) {
        super(ds, tests);
    }

    /**
     * At minimum, puts a Swing ChartPanel around the chart
     */
    @Override
    protected JPanel drawOnePanel(ChartOutput chart, Test test) {
        logger.fine("Draw boxplot for " + test);
        ChartPanel panel = ChartHelper.makePlainChartPanel(chart.getChart(), chartSize);

        if (test != null) {
            Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);
            panel.setIncludeScaleToLimits(true);
            if (scaledLimits[0] != null) {
                panel.setLowYLimit(scaledLimits[0]);
            }
            if (scaledLimits[1] != null) {
                panel.setHighYLimit(scaledLimits[1]);
            }
            // Zoom only when both limits exist and are in order, and no other scaling function is
            // active.
            if (NewOptionsManager.getInstance().optionIsTrue("Default Zoom to Limits") 
                && getTestResultScaler().getOtherFunction() == null
                && scaledLimits[0] != null && scaledLimits[1] != null
                && scaledLimits[0] < scaledLimits[1]) {
                panel.zoomToLimits();
            }
        }
        return panel;
    }

    /**
     * Box plots of numeric test data, partitioned by test data.
     * @return Usually returns one or more ChartPanel components, but since all necessary
     * sorting is performed in-method and only one chart is created, only one component is returned.
     */
    @Override
    protected List<JComponent> makeMultiTestChart(boolean usePF, DataStore dataStore) {
        //First, make graph title
        String title = graphLabel;
        if (title == null) {
            StringBuilder titleBuilder = new StringBuilder();
            for (Test test : tests) {
                titleBuilder.append(test.toString());
                titleBuilder.append(" ");
            }
            titleBuilder.append(" ");
            title = titleBuilder.toString();
            // The built title is stored, so later calls reuse it and makeOneChart uses it instead
            // of "Box Plot of".
            graphLabel = title;
        }

        //Get the data record for the test(s) from data store, arrange into lists of results
        Map<String, GroupResults> data = partitionByTest(usePF, dataStore);

        //Detailed title? Don't use y name
        if (null == yLabel) {
            // Setting an empty label here means the value axis never falls back to the test name
            // on this path.
            yLabel = "";
        }

        // Every test's results are charted, with the limits of the first test that is not functional
        // (a functional test makes no chart); with none such nothing is drawn.
        Test first = tests.stream().filter(t -> !(t instanceof FunctionalTest)).findFirst().orElse(null);
        if (first == null) {
            return Collections.emptyList();
        }
        JPanel panel = drawOnePanel(makeOneChart(data, first), first);
        List<JComponent> list = Lists.newArrayList();
        list.add(panel);
        return list;
    }

    @Override
    protected ChartOutput makeOneChart(Map<String, GroupResults> groupResults, Test test) {
        // Functional tests produce no chart; callers receive null.
        if (test instanceof FunctionalTest) {
            return null;
        }

        //Make chart
        BoxAndWhiskerCategoryDataset dataset = makeDataset(groupResults);
        String title;
        if (graphLabel == null) {
            title = "Box Plot of " + test.toString();
        } else {
            title = graphLabel;
        }
        // Without an explicit x label, one is built from the grouping fields. Indirect values are
        // joined with "-" and fields with ",". The result is kept in xLabel for later charts.
        if ((xLabel == null || xLabel.isEmpty()) && groupingFields != null && ! groupingFields.isEmpty()) {
            List<String> labels = Lists.newArrayList();
            for (GroupingOptions go : groupingFields) {
                if (go.isGroupByIndirectValue()) {
                    labels.add(groupFieldValues.get(go).stream().collect(Collectors.joining("-")));
                } else {
                    labels.add(go.toString());
                }
            }
            xLabel = labels.stream().collect(Collectors.joining(","));
        }
        CategoryAxis categoryAxis = new CategoryAxis(xLabel == null ? "" : xLabel);
        categoryAxis.setMaximumCategoryLabelLines(groupingLevels);
        // Labels are turned 45 degrees once the longest key exceeds 22 characters or all keys
        // together exceed 50.
        if (this.maxKeyLength > 22 || this.totalKeyLength > 50) {
            categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
        }
        NumberAxis valueAxis = new NumberAxis(yLabel == null ? test.toString() : yLabel);
        // Zero is left out of the auto range so tight groups far from zero are not flattened.
        valueAxis.setAutoRangeIncludesZero(false);
        BoxAndWhiskerRenderer renderer = new BoxAndWhiskerRenderer();
        renderer.setBaseToolTipGenerator(new BoxAndWhiskerToolTipGenerator());
        renderer.setMeanVisible(false);
        renderer.setUseOutlinePaintForWhiskers(false);
        CategoryPlot plot = new CategoryPlot(dataset, categoryAxis, valueAxis, renderer);

        JFreeChart chart = new JFreeChart(title, ChartHelper.getPreferredTitleFont(), plot, false);
        ChartUtilities.applyCurrentTheme(chart);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(true);
        plot.setRangePannable(true);        

        //If limits, draw them as appropriate data types
        if (test != null && drawLimits) {
            Float[] scaledLimits = TestResultScaler.makeScaledLimits(test);
            if (scaledLimits[0] != null) {
                drawLimit(scaledLimits[0], plot, "Low");
            }
            if (scaledLimits[1] != null) {
                drawLimit(scaledLimits[1], plot, "High");
            }
        }
        plot.setRangeGridlinePaint(Color.white);

        // Edits to the title are saved through ChartHelper.
        chart.getTitle().addChangeListener(tce -> ChartHelper.saveTitleConfig(tce.getTitle()));
        if (drawStatsOnChart) {
            drawStatsOnChart(groupResults, test, chart);
        }
        return ChartOutput.getJFreeOutput(chart);
    }

    /**
     * Converts the given broken-out test results into a Box Plot dataset.
     * @param results Values that have been pre-sliced according to whatever broken-out scheme.
     *                For each map entry, Key == the label for a particular dimension value/grouping 
     *                of something; value is a list of test results.
     * @return Dataset object that can be used to draw the boxplot.
     */
    private BoxAndWhiskerCategoryDataset makeDataset(Map<String, GroupResults> results) {
        DefaultBoxAndWhiskerCategoryDataset result = new DefaultBoxAndWhiskerCategoryDataset();

        //re-sort into key order
        List<String> sortedKeys = new ArrayList<> (results.keySet());
        totalKeyLength = 0;
        maxKeyLength = 0;
        // Categories appear in the natural string order of the keys.
        Collections.sort(sortedKeys);

        //Calculate boxplot values individually for each group of test results (key)
        TestResultScaler trs = getTestResultScaler();
        for (String key : sortedKeys) {
            // A null or empty key is shown as a single space.
            String newKey = key == null || key.equals("") ? " " : key;
            List<? extends NumericResult> trList = results.get(key).getResults();
            // Groups with no results get no box at all.
            if (trList == null || trList.isEmpty()) {
                continue;
            }

            DescriptiveStatistics groupStats = new DescriptiveStatistics();
            // Null results are skipped; a group left with no values gets no box either.
            trs.useNonNullValues(trList, v -> groupStats.addValue(v));
            if (groupStats.getN() == 0) {
                continue;
            }

            //Calculate boxplot values from values in dataset
            double q1 = groupStats.getPercentile(25);
            double q3 = groupStats.getPercentile(75);
            double interQuartileRange = q3 - q1;
            double upperOutlierThreshold = q3 + (1.5 * interQuartileRange);
            double lowerOutlierThreshold = q1 - (1.5 * interQuartileRange);
            double upperFaroutThreshold  = q3 + (2.0 * interQuartileRange);
            double lowerFaroutThreshold = q1 - (2.0 * interQuartileRange);
            List<Double> outliers = Lists.newArrayList();
            double[] values = new double[4]; //lowest/farthest, lowest/notout, highest/notout, highest/farthest            
            values[0] = Double.POSITIVE_INFINITY;
            values[1] = Double.POSITIVE_INFINITY;
            values[2] = Double.NEGATIVE_INFINITY;
            values[3] = Double.NEGATIVE_INFINITY;
            // Tukey fences: with q1=10 and q3=20 the IQR is 10, so values above 35 or below 5 are
            // outliers. Only those within 2 IQR (up to 40, down to 0) can become the far ends; 38
            // sets values[3], 45 is listed as an outlier but does not.
            for (int i = 0; i < groupStats.getN(); i++) {
                double value = groupStats.getElement(i);
                if (value > upperOutlierThreshold) {
                    outliers.add(value);
                    if (value > values[3] && value <= upperFaroutThreshold) {
                        values[3] = value;
                    }
                } else if (value < lowerOutlierThreshold) {
                    outliers.add(value);
                    if (value < values[0] && value >= lowerFaroutThreshold) {
                        values[0] = value;
                    } 
                } else {
                    values[1] = Math.min(values[1], value);
                    values[2] = Math.max(values[2], value);
                }
                // Keeps each far end at least as wide as its whisker end, so with no qualifying
                // outlier the far end equals the whisker end instead of staying infinite.
                values[0] = Math.min(values[0], values[1]);
                values[3] = Math.max(values[3], values[2]);
            }
            // The constructor order is mean, median, q1, q3, min regular, max regular, min
            // outlier, max outlier, so values[1]/values[2] are the whiskers and
            // values[0]/values[3] the far ends. The mean is supplied but hidden by
            // setMeanVisible(false).
            BoxAndWhiskerItem bwItem = new BoxAndWhiskerItem(groupStats.getMean(), groupStats.getPercentile(50),
                    q1, q3, values[1], values[2], values[0], values[3], outliers);
            // One series only, so each key becomes its own category on the x axis.
            result.add(bwItem, "series", newKey);

            // These totals decide label rotation in makeOneChart, so makeDataset must run before
            // the axis is built. Each dataset counts its own keys.
            totalKeyLength += newKey.length();
            if (newKey.length() > maxKeyLength) {
                maxKeyLength = newKey.length();
            }
        }
        return result;
    }

    @Override
    public boolean allowsLineFitting() {
        return false;
    }

    @Override
    public boolean allowsGroupByTest() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "Box Plot";
    }

    @Override
    protected boolean getLimitsAreHorizontal() {
        return true;
    }
}
