/*
 * Restores automation tasks described under an import descriptor element; exporting through this
 * unit queues nothing. unpackFromData instantiates every xpoTask element with Configurator, remaps
 * ids inside the task through idsMapping, and registers it with XpoTaskManager. A task whose
 * bundle id already exists is given a new id unless the element or the unit asks to override, and
 * each renaming is stored in the tasks map of PackingUnitIdsMaps for units that run later.
 */
package zalmerio.eye.pack;

import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.image.nodes.ConfImageTask;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.util.Configurator;

public class TaskPackingUnit extends PackingUnit
{
	
	public static final String TASK_TAG = "xpoTask";
	/**
	 * Attribute read on each task element; only the exact value "true" marks that element as
	 * overriding an installed task.
	 */
	public static final String OVERRIDE_TASK_TAG = "overrideTask"; 
	protected XpoTask task = null;
	
	protected Element elemDescriptor = null;
	
	protected Document docDescriptor = null;
	
	protected boolean overrideTask = false;
	
	public TaskPackingUnit()
	{
		super();
	}	
	
	/**
	 * Adds nothing to packsList, so this unit contributes no files to an export.
	 */
	public void scanEntityForPackInfo()
	{
		
	}


	public void unpackFromData(String directory) throws Exception
	{
		unpackFromData(directory,new PackingUnitIdsMaps());
	}
	
	
	public void unpackFromData(String directory ,PackingUnitIdsMaps idsMapping) throws Exception
	{	
		if ( idsMapping == null )
			{idsMapping = new PackingUnitIdsMaps();}
		// Import needs the descriptor element to be set; without it the call returns having added
		// nothing.
		if ( elemDescriptor == null )
			{return;}
		
		Element e = null;
		Object obj = null;
		// getElementsByTagName matches descendants at any depth, not only direct children.
		NodeList nl = elemDescriptor.getElementsByTagName(TASK_TAG);
		XpoTaskManager taskmgr = XpoTaskManager.getInstance();
		
		// Ids are captured once before the loop, so tasks added by this import are not counted as
		// existing.
		List tasksList = taskmgr.getAllXpoTasks();
		HashSet tasksSet = new HashSet();
		for ( int i=0; i<tasksList.size();i++)
		{
			XpoTask xpoTask = (XpoTask)tasksList.get(i);
			tasksSet.add(xpoTask.getId());
		}
		
		for ( int i = 0; i < nl.getLength();i++ )
		{
			e = (Element)nl.item(i);
			
			String overrideTask = e.getAttribute(OVERRIDE_TASK_TAG);
			
			// DOM getAttribute returns an empty string for a missing attribute, so an absent
			// attribute counts as not overriding.
			boolean isOverrideTask  = ( overrideTask != null && overrideTask.equals("true"));
			
			// Elements for which no instance is created are skipped silently.
			obj = Configurator.createInstance(e);
			if ( obj !=null )
			{
				task = (XpoTask)obj;
				
				ConfImageTask confImageTask = new ConfImageTask();
				confImageTask.setTask(task);
				confImageTask.setOverride(isOverrideTask);
				confImageTask.setConfiguration(e);
				
				// The bundle id is kept before updateTasks so the clash check and the mapping use
				// the id from the bundle.
				String oldId = task.getId();
				task.updateTasks(idsMapping);
				
				boolean taskExist = tasksSet.contains(oldId);
				
				// An existing task is renamed only when neither the element nor overrideConfImage
				// asks to override; with overrideConfImage set it is not added at all, and new or
				// overriding tasks are added as they are.
				if ( taskExist   && !isOverrideTask )
				{
					
					if ( !isOverrideConfImage() && !isOverrideTask )
					{
						// New id is the current time in milliseconds plus the loop index, for
						// example T + 2 for the third element, which keeps ids distinct within one
						// loop even in the same millisecond.
						String newId = String.valueOf(System.currentTimeMillis()+i);
						task.setId(newId);
						taskmgr.addXpoTask(task);
						idsMapping.getTasksIdsMapping().put(oldId, newId);
					}
				}
				else
				{
					
					taskmgr.addXpoTask(task);
				}
			}	
		}
	}
	
	
/**
 * @return Returns the docDescriptor.
 */
public Document getDocDescriptor() {
	return docDescriptor;
}
/**
 * @param docDescriptor The docDescriptor to set.
 */
public void setDocDescriptor(Document docDescriptor) {
	this.docDescriptor = docDescriptor;
}
/**
 * @return Returns the elemDescriptor.
 */
public Element getElemDescriptor() {
	return elemDescriptor;
}
/**
 * @param elemDescriptor The elemDescriptor to set.
 */
public void setElemDescriptor(Element elemDescriptor) {
	this.elemDescriptor = elemDescriptor;
}
/**
 * @return Returns the overrideConfImage.
 */
public boolean isOverrideConfImage() {
	return overrideConfImage;
}
/**
 * @param overrideConfImage The overrideConfImage to set.
 */
public void setOverrideConfImage(boolean overrideConfImage) {
	this.overrideConfImage = overrideConfImage;
}
/**
 * @return Returns the overrideTask.
 */
public boolean isOverrideTask() {
	return overrideTask;
}
/**
 * @param overrideTask The overrideTask to set.
 */
public void setOverrideTask(boolean overrideTask) {
	this.overrideTask = overrideTask;
}
/**
 * @return Returns the task.
 */
public XpoTask getTask() {
	return task;
}
/**
 * @param task The task to set.
 */
public void setTask(XpoTask task) {
	this.task = task;
}
}
