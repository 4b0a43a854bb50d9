package oracle.apps.fnd.wf.bes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.apps.fnd.common.Log;
import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.wf.WFParamList;
import oracle.apps.fnd.wf.common.WorkflowContext;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.CLOB;

/**
 * Generates the data for the <code>BusinessEvent</code> by calling a
 * PLSQL function of the form:
 *
 *      :1 := <generateFunction>(:2, :3, :4)
 *
 * where :2 is the event name, :3 the event key and :4 the event
 * properties as a parameter list. The function returns a CLOB
 * representation of the data of the business event.
 */

public class PLSQLGenerator implements GenerateInterface
{

  public static final String RCS_ID="$Header: PLSQLGenerator.java 26.2 2005/03/01 02:11:35 devuser noship $";
  public static final boolean RCS_ID_RECORDED = 
                          VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


  /* The database connection to use for generate function execution */
  private Connection mConn = null;

  /* Logger */
  private Log mLog = null;

  /* Generation function name */
  private String mGenFunc = null;

  /**
   * Sets the generating function for this instance of 
   * <code>PLSQLGenerator</code>
   *
   * @param genFunc name of the generate function to call
   */
  public PLSQLGenerator(String genFunc)
  {
     // The name is not checked here. A null or blank name is rejected only when generate runs
     // init.
     mGenFunc = genFunc;
  }

  /**
   * Generates the data for the <code>BusinessEvent</code> through calls
   * to the generator function specified during the construction of 
   * this instance of <code>PLSQLGenerator</code>
   * 
   * @param   event    <code>BusinessEvent</code> this generator will
   *                   generate data for
   * @param   ctx      <code>WorkflowContext</code> information
   *                   required by the gnerate function when it
   *                   is executed 
   * @return  String   representation of the data of the
   *                   <code>BusinessEvent</code> returned by the
   *                   generate function
   * @throws BusinessEventException
   */
  public String generate(BusinessEvent event, WorkflowContext ctx)
    throws BusinessEventException
  {

    // initialize the instance variables of this class
    init(ctx, event);
    // init runs first so that a missing connection, log or function name fails before the event is
    // read.
    String eventName = event.getName(); 
    String eventKey = event.getKey();

    
    // prepares the general statement calling the generate funciton
    String callGenFunStr = getPLSQLFunctionCallStr(mGenFunc);      

    WFParamList paramList = null;
    // Only the message text of the SQLException is carried into the BusinessEventException.
    try 
    {
       //convert the event to into a parameter list that will become 
       //part of the generate function signature 
       paramList = event.convertPropertiesToWFParamList();
    } 
    catch(SQLException e){
       String errMsg = "Unable to retrieve the parameter list " + 
                       "for generate function ->" + e.getMessage();
       throw new BusinessEventException(errMsg);
    }
  
    String result = null;

    try
    {    
    
    // call the generate function
     result = executeGenFunction(eventName, eventKey, 
       paramList, callGenFunStr);
  
    } catch (SQLException e){
       throw new BusinessEventException("Error occured when calling " + 
                                        "PLSQL generate Function -> " + 
                                        e.getMessage());
    } catch (IOException i){

       throw new BusinessEventException("Unable to read String from " +
                                        "generated CLOB -> " + 
                                         i.getMessage());
    }

    return result; 
  }

  /**
   * Initialize the information required for the generation function
   * to execute such as the WorkflowContext, its database connection, 
   * and the logger
   * 
   * @param ctx       <code>WorkflowContext</code> information
   *                   required by this <code>PLSQLGenerator</code>
   * @param event     <code>BusinessEvent</code> the procedure will
   *                  operate on
   * @throws BusinessEventException
   */
  private void init(WorkflowContext ctx, BusinessEvent event)
     throws BusinessEventException
  {

     // The connection and log are read from ctx again on every generate call, so this instance
     // uses whatever context it is given each time.
     mConn = ctx.getJDBCConnection();
     if (mConn == null)
     {
        throw new BusinessEventException("No Connection");
     }

     mLog = ctx.getLog();
     if (mLog == null)
     {
        throw new BusinessEventException("Logger must be valid");
     }

     // A name made only of whitespace counts as missing.
     if (mGenFunc == null || mGenFunc.trim().equals(""))
     {
       throw new BusinessEventException("Generate Function must be valid");
     }
  }

  /**
   * The function name is spliced in as text because a bind variable cannot stand for a function
   * name. For "pkg.gen" the block is "BEGIN    :1 := pkg.gen  ( :2,     :3,     :4 );  END; ".
   */
  private String getPLSQLFunctionCallStr(String genfunc)
    throws BusinessEventException
  {
     // 800 is only the starting capacity, and a longer call string still fits.
     StringBuffer csb = new StringBuffer(800);

     csb.append("BEGIN ").append("   :1 := ");
     csb.append(genfunc).append("  ( :2, ");
     csb.append("    :3, ").append("    :4 ); ");
     csb.append(" END; ");
 
     return csb.toString();
   }


   /**
    * Positions follow getPLSQLFunctionCallStr: 1 is the CLOB result, 2 the event name, 3 the event
    * key and 4 the parameter list. The statement is closed on every path, and a close failure is
    * ignored so it cannot replace the result or the original exception.
    */
   private String executeGenFunction(String eventName, 
     String eventKey, WFParamList paramList,
     String callGenFunStr) throws SQLException, IOException
   {
    
     OracleCallableStatement ocs = null;
     try
     {
        ocs = (OracleCallableStatement)mConn.prepareCall(callGenFunStr);
        ocs.registerOutParameter(1, OracleTypes.CLOB);
    
        ocs.setString(2,eventName);
        ocs.setString(3,eventKey);
        ocs.setCustomDatum(4,paramList);       
        
        ocs.execute();
 
        CLOB clob=ocs.getCLOB(1);
        // A null CLOB from the function gives a null result, not an empty string.
        if(clob==null)
        {
           return null;
        }
         
        String result = Utilities.readStringFromCLOB(clob);
        return result;
     }
     finally
     {
        if(ocs!=null) 
          try{ocs.close();}catch(SQLException e){}
     }
  }
}
