/*
 * Spaces out a toolbar's tools by inserting a horizontal strut between each pair of neighbouring
 * components. It can also replace those struts with new ones of a different width. The tool count
 * is read once, at construction, so struts only go between the components present at that point.
 */
package velrerix.utils;

import javax.swing.Box;
import javax.swing.JToolBar;

public class StrutPlanter {

	private int toolbarToolCount;
	private int toolBarGapSize;
	private JToolBar toolbar;
	
	
	public StrutPlanter(JToolBar tb){
		this(tb, 0);
	}
	
	public StrutPlanter(JToolBar tb, int initialGapSize){
		if(tb != null){
			toolbar = tb;
			toolBarGapSize = initialGapSize;
			initToolBarGap();
		} else
			throw new NullPointerException("[StrutPlanter] The JToolBar object reference is null. ");
		
	}

	protected void initToolBarGap(){
		// get toolbar tool count
		toolbarToolCount = toolbar.getComponentCount();
		
		// plant struts
		addStrutsToToolBar();
	}	
	 
	protected void addStrutsToToolBar(){
		if(toolbarToolCount >= 2){
			// With n tools the bar ends up with 2n-1 components. Inserting at odd indexes 1, 3,
			// ... places one strut after every tool except the last; for example, 3 tools get
			// struts at indexes 1 and 3.
			int max = toolbarToolCount * 2 - 1;
			
			for(int c = 1; c < max; c += 2){
				try{
					toolbar.add(Box.createHorizontalStrut(toolBarGapSize), c);
				} catch(Exception e){}
			}
		}
	}
	
	/**
	 * This runs only while the component count still equals 2n-1. Each removal shifts later
	 * components left, so removing at 1, 2, ... takes out the strut after the first tool, then the
	 * one after the second, and so on.
	 */
	protected void removeStrutsFromToolBar(){
		int max = toolbarToolCount * 2 - 1;
		
		if(max == toolbar.getComponentCount()){			
			for(int c = 1; c < toolbarToolCount; c++){
				try{
					toolbar.remove(c);
				} catch(Exception e){}
			}
		
		}
	}
	
	
	public void setNewGapSize(int size){
		// Negative sizes are ignored and leave the current struts in place.
		if(size >= 0){
			toolBarGapSize = size;
			removeStrutsFromToolBar();
			addStrutsToToolBar();
			toolbar.revalidate();
		}
	}
	
	public int getGapSize(){
		return toolBarGapSize;
	}
	
}
