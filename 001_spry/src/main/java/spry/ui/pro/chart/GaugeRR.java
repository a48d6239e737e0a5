package spry.ui.pro.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spry.model.DataStore;
import spry.model.Test;
import spry.model.part.PartInsertion;
import spry.model.test.FunctionalTest;
import spry.model.test.TestResultScaler;

/**
 * Gauge repeatability and reproducibility of each test by variance components, with the test
 * site as the appraiser: the results of a part (ChartHelper.getPartKey; retests included) on a
 * site are that appraiser's trials of the part. Repeatability (EV) is the pooled variance of the
 * trials of each part on each site (when no part has two results on one site, of the results of
 * each part on any site); reproducibility (AV) is the variance of the site means less
 * EV / (results per site) and part variation (PV) the variance of the part means less EV /
 * (results per part), both at least 0. The table shows them as standard deviations, with
 * GR&R = sqrt(EV + AV), %GRR = 100 GR&R / sqrt(GR&R^2 + PV), P/T = 100 * 6 GR&R / (high - low
 * limit) and ndc = 1.41 sqrt(PV) / GR&R.
 */
public class GaugeRR extends TestTableChart {
	public GaugeRR(DataStore ds, List<Test> tests) {
		super(ds, tests);
	}

	@Override
	protected String[] getColumns() {
		return new String[] { "Test", "Parts", "Sites", "Results", "Repeatability", "Reproducibility", "GR&R",
				"Part Variation", "%GRR", "P/T %", "ndc" };
	}

	@Override
	protected List<Object[]> makeRows(Test test, DataStore ds) {
		List<Object[]> rows = new ArrayList<>();
		if (test == null || test instanceof FunctionalTest)
			return rows;
		Map<String, DescriptiveStatistics> cells = new TreeMap<>(), parts = new TreeMap<>(), sites = new TreeMap<>();
		for (PartInsertion p : ChartHelper.getParts(ds, true)) {
			String part = ChartHelper.getPartKey(p);
			if (part != null)
				ChartHelper.forEachResult(p, test, r -> {
					double v = getTestResultScaler().transform(r);
					cells.computeIfAbsent(part + "@" + p.getSite_num(), k -> new DescriptiveStatistics()).addValue(v);
					parts.computeIfAbsent(part, k -> new DescriptiveStatistics()).addValue(v);
					sites.computeIfAbsent(String.valueOf(p.getSite_num()), k -> new DescriptiveStatistics()).addValue(v);
				});
		}
		double n = parts.values().stream().mapToLong(DescriptiveStatistics::getN).sum();
		if (n == 0)
			return rows;
		double ev = pooledVariance(cells);
		if (Double.isNaN(ev))
			ev = pooledVariance(parts);
		double av = sites.size() < 2 ? 0 : Math.max(0, varianceOfMeans(sites) - ev * sites.size() / n);
		double pv = parts.size() < 2 ? 0 : Math.max(0, varianceOfMeans(parts) - ev * parts.size() / n);
		double grr = Math.sqrt(ev + av);
		Float[] limits = TestResultScaler.makeScaledLimits(test);
		Double pt = limits[0] != null && limits[1] != null && limits[1] > limits[0] ? 600 * grr / (limits[1] - limits[0]) : null;
		rows.add(new Object[] { test.toString(), parts.size(), sites.size(), (long) n, Math.sqrt(ev), Math.sqrt(av), grr,
				Math.sqrt(pv), 100 * grr / Math.sqrt(grr * grr + pv), pt, grr > 0 ? Math.floor(1.41 * Math.sqrt(pv) / grr) : Double.NaN });
		return rows;
	}

	private static double pooledVariance(Map<String, DescriptiveStatistics> groups) {
		double sum = 0, df = 0;
		for (DescriptiveStatistics g : groups.values())
			if (g.getN() > 1) {
				sum += (g.getN() - 1) * g.getVariance();
				df += g.getN() - 1;
			}
		return df > 0 ? sum / df : Double.NaN;
	}

	private static double varianceOfMeans(Map<String, DescriptiveStatistics> groups) {
		DescriptiveStatistics means = new DescriptiveStatistics();
		groups.values().forEach(g -> means.addValue(g.getMean()));
		return means.getVariance();
	}

	@Override
	public String getTypeName() {
		return "Gauge R&R";
	}
}
