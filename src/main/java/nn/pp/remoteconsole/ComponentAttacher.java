package nn.pp.remoteconsole;

import java.awt.Component;

//----------------------------------------------------------------------------
//
// Receives components that are to be attached somewhere.
//

interface ComponentAttacher {

  /**
   * Implementations decide where the given component is placed.
   */
  public abstract void attach(Component component);

}
