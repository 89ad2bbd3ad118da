/*
 * A named GeomComposite that groups EgressAgent objects; it only forwards the name to the
 * superclass.
 */
package merlin.data;

public class EgressAgentComp extends GeomComposite<EgressAgent>
{
	static final long serialVersionUID = 1;
	
	public EgressAgentComp(String name)
	{
		super(name);
	}
}
