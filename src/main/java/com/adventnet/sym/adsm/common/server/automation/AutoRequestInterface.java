/*
 * Describes an automated request object, mostly one fed from CSV or another data source. Ten
 * accessors, such as getCreatedBy, getSchedulerId, getDomainName, category, report and container
 * data, must be implemented. Every other getter defaults to null or false, and every setter
 * defaults to doing nothing.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.util.ArrayList;
import java.util.HashMap;

public interface AutoRequestInterface {
    default String getCsvFileLocation(){
        return null;
    }

    default String getDataSourceType(){
        return null;
    }

    default Long getRequestAction(){
        return null;
    }

    default Object getCSVProps( String p ){
        return null;
    }

    default Long getIntegAdvncCriteriaId(){
        return null;
    }

    default boolean isAppendedData_csv(){
        return false;
    }

    default ArrayList getErrorCodeList(){
        return null;
    }

    default void setErrorCodeValues(int index , HashMap map){

    }

    default void setDataSourceType(String ds){

    }

    default void setIntegAdvncCriteriaId( Long id){

    }

    default void setConfigID( Long id){

    }

    default void addErrorCode( int code ){}

    Long getCreatedBy();

    default Long getConfigID(){
        return null;
    }

    default void setCurrentProcessingFileName( String name ){}

    Long getSchedulerId();

    String getDomainName();

    default void setIsCSVDirectory( Boolean value){}

    default void setIsDataImported( Boolean value){}

    Integer getSubCategory();

    default ScheduledRequest getScheduledRequest(){
        return null;
    }

    Integer getCategory();

    default void setCSVProp( String key, Object value ){

    }

    /**
     * Defaults to 0 rather than null, so implementations without an automation still return a
     * number.
     */
    default Long getAutomationId(){
        return 0l;
    }

    ArrayList getReportIDS();

    ArrayList getContainerList();

    ArrayList getExcludedContainerList();

    Boolean getExcludeChildContainer();

    Long getInitialTimeForRegenerateReport();

    /**
     * Defaults to an empty string rather than null when no Microsoft 365 account applies.
     */
    default String getM365Account(){
        return "";
    }
}
