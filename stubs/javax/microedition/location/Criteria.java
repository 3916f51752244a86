// Stand-in for the phone's JSR-179 location API: selection criteria for a provider.
// The program passes null; the stand-in has one provider and ignores criteria.
package javax.microedition.location;

public class Criteria {
}
