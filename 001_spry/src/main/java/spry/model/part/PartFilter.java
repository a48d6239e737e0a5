package spry.model.part;

import java.util.Collection;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import spry.model.test.TestResult;

/**
 * Chooses parts, for example those a view shows.
 */
public class PartFilter implements Predicate<PartInsertion> {
	private final Predicate<PartInsertion> condition;

	public PartFilter(Predicate<PartInsertion> condition) {
		this.condition = condition;
	}

	@Override
	public boolean test(PartInsertion part) {
		return part != null && condition.test(part);
	}

	/** The holder's parts that the filter takes; all of them for a null filter. */
	public static Stream<PartInsertion> includeFromPartResultHolder(PartFilter filter, PartResultHolder holder) {
		if (holder == null)
			return Stream.empty();
		Stream<PartInsertion> parts = holder.getParts().stream();
		return filter == null ? parts : parts.filter(filter);
	}

	/** The results whose part the filter takes; all of them for a null filter. */
	public static Collection<TestResult> filterResultsList(Collection<TestResult> results, PartFilter filter) {
		if (filter == null || results == null)
			return results;
		return results.stream().filter(r -> filter.test(r.getPart())).collect(Collectors.toList());
	}
}
