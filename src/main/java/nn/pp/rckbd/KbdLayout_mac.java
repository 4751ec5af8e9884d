/*
 * Reuses KbdLayout_104pc unchanged, changing only the name it reports to Mac.
 */
package nn.pp.rckbd;

public class KbdLayout_mac extends KbdLayout_104pc{
	public String getName(){return "Mac";}
}
