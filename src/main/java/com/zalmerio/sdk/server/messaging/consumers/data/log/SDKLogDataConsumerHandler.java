/*
 * Converts the records of a log browsing result into a client result set. When both the model and
 * its record result are present, the response data is set to a row-by-column array built by
 * transformData.
 */
package com.zalmerio.sdk.server.messaging.consumers.data.log;

import com.zalmerio.sdk.client.log.LogClientResultSet;

import java.util.List;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.messaging.consumers.data.log.LogDataConsumerHandler;

public class SDKLogDataConsumerHandler extends LogDataConsumerHandler {

    protected void updateResponse(ZalmeRioMessage message,
	    LogBrowsingManager lbm, RecordsMaskTableModel model) {
	if (model != null){
	    RecordsResult result = model.getRecResult();
	    if (result != null){
		LogClientResultSet r = transformData(lbm, result);
		responseMessage.setData(r);
	    }
	}
    }
    
    protected LogClientResultSet transformData(LogBrowsingManager lbm, RecordsResult result){
	List list = result.getRecords();
	
	int colNumber = lbm.getRecordMask().getCulomnsNumber();
	
	Object[][] data = new Object[list.size()][colNumber];
	
	for (int i = 0; i < list.size(); i++){
	    LogRecord rec = (LogRecord) list.get(i);
	    // Each row is replaced by the record's own field array, so a row's length is whatever
	    // getAllFields returns rather than colNumber.
	    data[i] = rec.getAllFields();
	}
	
	return new LogClientResultSet(data, colNumber);
    }
}
