/*
 * Build constants held as interface fields and read directly by callers.
 */
package velrerix;

public interface Version
{
    String BUILD_DATE		= "2007.07.15";
    String VERSION			= "GL";
    String RELEASE_TYPE		= "";
    String OPTIONS			= "";
}
