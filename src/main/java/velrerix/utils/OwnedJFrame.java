package velrerix.utils;

import java.awt.Window;
import java.awt.im.InputContext;

import javax.swing.JFrame;

/**
 * This extension of <code>JFrame</code> allows to own the frame, to gain 
 * access to the <code>InputContext</code> of the owner. This is
 * needed for complex language input, like bilingual or kanji input.
 * 
 */
public class OwnedJFrame 
extends JFrame
{

    // /////////////////////////////// FIELDS ///////////////////////////// //

    /** Transient <code>Window</code> reference to its owner. */
    private transient Window    owner;

    // ///////////////////////////// CONSTRUCTORS ///////////////////////// //

    /**
     * Creates a new frame without a title and with the specified 
     * <code>Window</code> as its owner.
     * 
     * @param owner The owning <code>Window</code>.
     */
    public OwnedJFrame(Window owner) {
        // Without a title; the owner still supplies the input context.
        this(owner, null);
    }


    /**
     * Creates a new frame with the specified title and the
     * specified <code>Window</code> as its owner.
     * 
     * @param owner
     *            The owning <code>Window</code>.
     * @param title
     *            The <code>String</code> to display in the frame's title bar.
     */
    public OwnedJFrame(Window owner, String title) {
        super(title);
        // JFrame has no owner of its own, so the owner is only kept here and is not serialized.
        // The frame is not made a child window of it.
        this.owner = owner;
    }

    // /////////////////////////////// METHODS //////////////////////////// //

    /**
     * Retrieves the <code>InputContext</code> for this frame, which is the
     * <code>InputContext</code> of the owner.
     * 
     * @return The owner's <code>InputContext</code>.
     */
    public InputContext getInputContext() {
            // Every input context lookup goes to the owner, so text typed into this frame uses the
            // owner's input method state.
            return owner.getInputContext();
    }

}
