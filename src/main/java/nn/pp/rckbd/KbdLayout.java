package nn.pp.rckbd;

/**
 * A keyboard layout: the table of its keys and the name it goes by.
 */
public abstract class KbdLayout{
	public abstract KeyDef[] getKeyDefs();
	public abstract String getName();
}
