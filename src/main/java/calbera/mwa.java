package calbera;

public class mwa extends java.applet.Applet
  implements java.awt.event.ActionListener
{
 boolean debugging=false;

 /**
  * Each symbol fills two characters, with one-letter symbols padded by a space. A symbol's index
  * divided by 2 is therefore its slot in ww: "H " at index 2 maps to slot 1, and the two leading
  * spaces fill slot 0.
  */
 String elem1,elem2,elem3,elem4,elem5,elem6,elements;
 {
  elem1="  H HeLiBeB C N O F NeNaMgAlSiP S ClAr";
  elem2="K CaScTiV CrMnFeCoNiCuZnGaGeAsSeBrKr";
  elem3="RbSrY ZrNbMoTcRuRhPdAgCdInSnSbTeI Xe";
  elem4="CsBaLaCePrNdPmSmEuGdTbDyHoErTmYbLuHf";
  elem5="TaW ReOsIrPtAuHgTlPbBiPoAtRnFrRaAcTh";
  elem6="PaU NpPuAmCmBkCfEsFmMdNoLrnqnpnh";  
  elements=elem1+elem2+elem3+elem4+elem5+elem6;
 }

 String formula;
 String ss="";
 char cc;

 int n=0;
 int n2=1;
 int len;
 int i,j,ls;
 double m,p,g,t;
 // The sums g of the groups enclosing the current "(", so nested groups add up.
 java.util.Stack<Double> gs=new java.util.Stack<Double>();
 int v;
  /**
   * Filled on the first click only, guarded by gate.
   */
  double ww[]=new double[107];

 boolean gate=true;
 private java.awt.Label formulaLabel;
 private java.awt.TextField formulaField;
 private java.awt.Button theButton;
 private java.awt.Label mwLabel;
 private java.awt.TextField mwField;

 public void init()
  {
   formulaLabel = new java.awt.Label( "Enter your formula:");
   formulaField = new java.awt.TextField( "   ",20 );
   theButton = new java.awt.Button( "Then click here to calculate molecular weight");
   mwLabel = new java.awt.Label( "Molecular weight:" );
   mwField = new java.awt.TextField( " ",15 );

   java.awt.FlowLayout layout = new java.awt.FlowLayout();
   setLayout( layout );
  
   add( formulaLabel );
   add( formulaField );
   add( theButton );
   add( mwLabel );
   add( mwField );

   theButton.addActionListener( this );
  }

 /**
  * Scans the formula one character at a time. m is the total, with m<0 marking an error. g is the
  * sum of the current group, t the sum since the last ".", and p the weight that a following count
  * multiplies. n holds the digits being read, and n2 holds a leading count for the current "."
  * segment.
  */
 public void actionPerformed(java.awt.event.ActionEvent e)
 {
  if(gate)
  {
   ww[0]=0.;ww[1]=1.008;ww[2]=4.003;ww[3]=6.941;
   ww[4]=9.012;ww[5]=10.81;ww[6]=12.01;ww[7]=14.01;ww[8]=16.;
   ww[9]=19.;ww[10]=20.18;ww[11]=22.99;ww[12]=24.31;ww[13]=26.98;
   ww[14]=28.09;ww[15]=30.97;ww[16]=32.06;ww[17]=35.45;ww[18]=39.95;
   ww[19]=39.1;ww[20]=40.08;ww[21]=44.96;ww[22]=47.88;ww[23]=50.94;
   ww[24]=52.;ww[25]=54.94;ww[26]=55.85;ww[27]=58.93;ww[28]=58.7;
   ww[29]=63.55;ww[30]=65.38;ww[31]=69.72;ww[32]=72.59;ww[33]=74.92;
   ww[34]=78.96;ww[35]=79.9;ww[36]=83.8;ww[37]=85.47;ww[38]=87.62;
   ww[39]=88.91;ww[40]=91.22;ww[41]=92.91;ww[42]=95.94;ww[43]=98;
   ww[44]=101.1;ww[45]=102.9;ww[46]=106.4;ww[47]=107.9;ww[48]=112.4;
   ww[49]=114.8;ww[50]=118.7;ww[51]=121.8;ww[52]=127.6;ww[53]=126.9;
   ww[54]=131.3;ww[55]=132.9;ww[56]=137.3;ww[57]=138.9;ww[58]=140.1;
   ww[59]=140.9;ww[60]=144.2;ww[61]=145.;ww[62]=150.4;ww[63]=152.;
   ww[64]=157.3;ww[65]=158.9;ww[66]=162.5;ww[67]=164.9;ww[68]=167.3;
   ww[69]=168.9;ww[70]=173.;ww[71]=175.;ww[72]=178.5;ww[73]=180.9;
   ww[74]=183.9;ww[75]=186.2;ww[76]=190.2;ww[77]=192.2;ww[78]=195.1;
   ww[79]=197.;ww[80]=200.6;ww[81]=204.4;ww[82]=207.2;ww[83]=209.;
   ww[84]=209.;ww[85]=210.;ww[86]=222.;ww[87]=223.;ww[88]=226.;
   ww[89]=227.;ww[90]=232.;ww[91]=231.;ww[92]=238.;ww[93]=237.;
   ww[94]=244.;ww[95]=243.;ww[96]=247.;ww[97]=247.;ww[98]=251.;
   ww[99]=252.;ww[100]=257.;ww[101]=258.;ww[102]=259.;ww[103]=260.;
   ww[104]=261.;ww[105]=262.;ww[106]=263.;
   if(debugging) System.out.println("\r\r");
   gate=false;
  }
  // The appended "." closes the last segment so that its leading count is applied: in
  // "CuSO4.5H2O", H2O is counted 5 times.
  formula=formulaField.getText()+".";
  len=formula.length();
  n=0;
  n2=1;
  m=0.;p=0.;g=0.;t=0.;gs.clear();
  for(i=0;i<len;i++)
  {
    cc=formula.charAt(i);
    if (java.lang.Character.isLowerCase(cc)) ss=ss+cc;
    else 
    {
        if(java.lang.Character.isDigit(cc))
        {   
            v=Integer.valueOf(""+cc);
            n=n*10+v;
        }
      else if(n>0)
      {
       // With no pending weight, the count is a leading segment multiplier. Otherwise it adds n-1
       // more copies, since one copy was already added: "H2" adds H once more.
       if(p==0.)  n2=n;
       else
       { 
        p=(n-1)*p;
        if(m>=0.)
        { m=m+p;g=g+p;t=t+p;p=0.;}
       }
      n=0;
      }
    ls=ss.length();
    if(ls>0)
    {
     // A symbol is collected as an uppercase letter plus lowercase letters. With three letters
     // only the last two are kept, and a single letter is padded to match the two-character slots.
     if(ls>3)m=-1.;
     if(ls==3) ss=ss.substring(1);
     if(ls==1) ss=ss+" ";
     j=elements.indexOf(ss);
     if(j<0) m=-1.;
     j=j/2;
     p=ww[j];
     ss="";
     if(m>=0.){m=m+p;g=g+p;t=t+p;}
    }
    // After ")", p holds the group sum, so a following count repeats the whole group; the group
    // then counts once in the enclosing one.
    if(cc==')') {p=g;g=gs.isEmpty()?0.:gs.pop()+g;}
    if(cc=='(') {gs.push(g);g=0.;}
    if(cc=='.') {if(m>=0.) m=m+(n2-1)*t;t=0.;n2=1;p=0.;}
    if(java.lang.Character.isUpperCase(cc)) ss=ss+cc;
    }
    if(debugging)
    {
     System.out.println("i="+i+"  n="+n+"  cc="+cc+"  ss="+ss+"  len="+len);
     System.out.println("m="+m+"  g="+g+"  p="+p);
    }
  }
  if(m<0.) {mwField.setText("Formula error!"); m=0.;}else mwField.setText(""+m); }
}
