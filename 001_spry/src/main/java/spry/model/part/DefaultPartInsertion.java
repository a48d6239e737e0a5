package spry.model.part;

/**
 * A part that has no PRR record, for example one whose PIR was never closed.
 */
public class DefaultPartInsertion extends AbstractPartInsertion {
	public DefaultPartInsertion() {
		partFailed = true;
		partFailedInvalid = true;
	}
}
