/*
 * Holds a formula string with two direction flags; getReactionDirection returns 1 or -1, or 0 when
 * both or neither are set.
 */
package calbera;

public class ReactionFormula
{
	public String formula;
	public boolean foundreaction= false;
	public boolean sens1found=false;
	public boolean sens2found=false;
	public ReactionFormula(String f){this.formula = f;}
	public int getReactionDirection() { int sens = 0; if(this.sens1found) sens++; if(this.sens2found) sens--; return sens;  }
}
