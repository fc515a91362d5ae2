/*
 * Draws a pie chart of last-hour transaction counts split by transaction paradigm, saves it as a
 * 300 by 300 PNG in the site's temp directory and returns the image's web path. createPieDataset
 * takes the paradigms from the BrainConfigurationRepository, asks the handler once for counts
 * keyed by paradigm id, and adds one slice per paradigm under its name. The overload taking start
 * and end returns an empty string.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

public class TransactionDiversionChart  extends OnlineChartGenerator {

    DbTransactionHandler handler = null;
    
    TransactionStatisticsModel statmodel = null;
    
	public TransactionDiversionChart(DbTransactionHandler dbHandler, TransactionStatisticsModel statModel) {
	    handler = dbHandler;    
	    statmodel = statModel;
	}

	public String generateImage(long start, long end) {
	    return "";
	}

	public String generateImage() {
	    return genPie(); 
	}
	
	public  String genPie() {
		PieDataset dataset = createPieDataset();
		// Title, legend, tooltips and URL generation are all turned on.
		JFreeChart chart = ChartFactory.createPieChart("Transaction Diversity", dataset, true, true, true);
		
		chart.setBackgroundPaint(Color.lightGray);
		
		ChartPanel chartPanel = new ChartPanel(chart);

        String name = TempHelper.getInstance().getTempImageFileName( ".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;
        
        generateImageToLocation(chart, path, 300, 300);
        
        path = Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
        
        return path;		
	}

	private PieDataset createPieDataset() {
	    
	    Collection transTypes = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
		
	    TransactionParadigm[] transTypeArr = (TransactionParadigm[] )transTypes.toArray(new TransactionParadigm[ transTypes.size() ]);
	    
	    String[] ids = new String[ transTypeArr.length ];
	    
	    for (int i = 0; i < transTypeArr.length; i++) {
	        ids [ i ] = transTypeArr[ i ].getId();
	    }
	    
	    // One call fetches the counts for every paradigm id, with the current time as the
	    // reference point; values are read back as Integer.
	    Map map = handler.getLastHourTotalTrannsactionCount( ids, System.currentTimeMillis() );
	    
	    DefaultPieDataset dataset = new DefaultPieDataset();
	     
	    for (int i = 0; i < transTypeArr.length; i++) {
	        ids [ i ] = transTypeArr[ i ].getId();
            
            Integer count = (Integer)map.get( transTypeArr[i].getId() );
            
            double value = 0.0; 
            
            // A paradigm with no entry in the map still gets a slice with value 0 rather than
            // being left out of the dataset.
            if (count != null) {
                value = count.doubleValue();
            }
            
            // Slices are keyed by name, so two paradigms that share a name end up as one slice
            // holding the later value.
            dataset.setValue( transTypeArr[i].getName(), new Double( value ) );
            
	    }
	    
		return dataset;
	}

}
