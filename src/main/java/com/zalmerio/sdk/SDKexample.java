package com.zalmerio.sdk;

import com.zalmerio.sdk.client.ZalmerioClient;
import com.zalmerio.sdk.client.ZalmerioClientManager;
import com.zalmerio.sdk.client.ZalmerioLogClient;
import com.zalmerio.sdk.client.ZalmerioManagementClient;
import com.zalmerio.sdk.client.log.LogClientQuery;
import com.zalmerio.sdk.client.log.filter.DateFilterClient;
import com.zalmerio.sdk.client.log.filter.FilterCollectionClient;
import com.zalmerio.sdk.client.log.filter.StringFilterClient;

import java.util.Properties;

/**
 * Connects, opens one log, applies a text filter and a date filter, then reads the first 25
 * matching records.
 */
public class SDKexample
{
  
  public void test(){
    ZalmerioClientManager clientMgr = new ZalmerioClientManager();

    Properties prop = new Properties();
    prop.setProperty("initFactory",
      "FACTORY_CLASS");
    // set your server IP
    prop.setProperty("zalmerioURL",
      "http://SERVER-IP:30303/");
    // set your user name
    prop.setProperty("user",
      "USER");
    // set your password
    prop.setProperty("password",
      "PASSWORD");

    ZalmerioClient zalmerioClient = null;

    try {
      zalmerioClient = clientMgr.createClient(prop);

      // createClient can give null, and then the example just stops.
      if(zalmerioClient == null)
        return;

      zalmerioClient.connect();

      ZalmerioManagementClient mgmt = zalmerioClient.getClientManagement();

      mgmt.getModuleMembers();

      // select log id 
      ZalmerioLogClient log = mgmt.getZalmerioLogClient("SOME_LOG_ID");

      if(log != null) {

        try {
          // define filter 1, a text filter for ERROR
          FilterCollectionClient filterCollection = new FilterCollectionClient();
          StringFilterClient stringFilter = new StringFilterClient("ERROR", false, false);

          //define filter 2, select date filter for date field
          DateFilterClient dateFilter = new DateFilterClient(System.currentTimeMillis() - 360000L, -1L);

          filterCollection.addFilter(stringFilter);
          filterCollection.addFilter(dateFilter);

          // add defined filters collection to log
          log.addFilter(filterCollection);

          // activate the filter collection
          log.activateFilter(filterCollection.getId());

          // select first 25 records after current filter
          log.getFirstResultSet(new LogClientQuery(25));
        } finally {
          // Closes the log client even if filtering or the query throws. This happens before the
          // outer finally closes the connection.
          log.close();
        }
      } 
    } catch (Exception e){
      // Every failure is only printed, and the client is still closed below.
      e.printStackTrace();
    }
    finally{
      if(zalmerioClient != null)
        zalmerioClient.close();
    }
  }
}
