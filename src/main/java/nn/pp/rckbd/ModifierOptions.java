package nn.pp.rckbd;

/**
 * Pairs a modifier key with its event source; source is boxed, so it may be null.
 */
class ModifierOptions
{
        public KeyDef keydef;
        public Boolean source;          // Source of event (soft kbd/phys kbd)
	ModifierOptions(KeyDef keydef, Boolean source)	{ this.keydef=keydef; this.source=source; }
}
