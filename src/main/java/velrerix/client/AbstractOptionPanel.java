/*
 * Declares the load and store pair that option panels implement against a Properties object.
 */
package velrerix.client;

import javax.swing.JPanel;

import velrerix.utils.Properties;

public abstract class AbstractOptionPanel extends JPanel
{

    public abstract void setup(Properties p);
    public abstract void save(Properties p);

}
