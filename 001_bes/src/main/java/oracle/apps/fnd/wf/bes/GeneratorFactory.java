package oracle.apps.fnd.wf.bes;

import oracle.apps.fnd.common.VersionInfo;

public class GeneratorFactory
{

  public static final String RCS_ID="$Header: GeneratorFactory.java 26.0 2005/02/21 22:55:28 devuser noship $";
  public static final boolean RCS_ID_RECORDED = 
                     VersionInfo.recordClassVersion(RCS_ID, "oracle.apps.fnd.wf.bes");


  // JAVA_TYPE is the prefix for a java subscription
  private static final String JAVA_TYPE = "java://";

  /**
   * Instantiates an instance of an object that implements 
   * <code>GenerateInterface</code> given a generate function name
   * 
   * @param genName name of the generate function
   * @return an instance of a class that implements 
   *         <code>GenerateInterface</code>
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   */ 
  public static GenerateInterface instantiateGenerator(String genName)
     throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException
  {
    GenerateInterface genInstance = null;

    // If the function starts with java://, we assume it is 
    // a java class that implements GenerateInterface
    if (genName.startsWith(JAVA_TYPE))
    {
      // instantiates generator object using reflection
      Class generatorObject = 
        Class.forName(genName.substring(JAVA_TYPE.length()));
     
      genInstance = (GenerateInterface)generatorObject.newInstance();

    }
    else 
    // Otherwise default to a PL/SQL generate function
      genInstance = new PLSQLGenerator(genName);

      return genInstance;
  }
 
}
