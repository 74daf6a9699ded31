/*
 * Computes a molecular weight in g/mol from a formula typed into an AWT applet and shows the
 * result in a second text field. All the work happens in action when the Calculation button is
 * pressed. It rebuilds tables of element symbols and atomic weights, weighs and cuts off a
 * water-of-crystallization part after '*', and checks the rest for spaces, three-digit numbers,
 * listed punctuation and unbalanced or nested brackets. Each bracketed group and the text outside
 * the brackets is then parsed symbol by symbol, multiplied by its group coefficient and added to
 * the water mass. A single ErrorCondition string, set to "True" by any check, decides whether the
 * sum or an error message is shown; Clear Values empties both fields.
 */
package calbera;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;

/************************************************************************
* This applet calculates the Molecular Weight (g/mol) of Compounds, 
* using the molecular formula as inpunt.
* The applet recognizes up to 103 elements.
* It is allowed to write one number right after the symbol of 
* a chemical element (any number from 0 to 99).
* It is allowed to use the "*" character to represent the 
* crystal structure water.
* The molecular formula can include any symbol of a chemical element
* in any position.
************************************************************************/

public class Mweight extends Applet{

String text,temp1;
Font f1;
String msg1,msg2,msg3,msg,msg4,msg5;
/**
 * Input field holding the formula; its text is read and trimmed on each Calculation press.
 */
TextField tfa;
/**
 * Output field; it is cleared at the start of each calculation and then set to the weight or to an
 * error message.
 */
TextField controla;
Label lbl1,lbl2,vuoto1;

      /**
       * Builds the interface once: the formula field, the result field, a label and two buttons.
       * action compares against the button labels, so the texts "Calculation" and "Clear Values"
       * must match the strings tested there.
       */
      public void init(){
         Color cverdea   = new Color(  0,128,128);
         setBackground(cverdea); 
         setForeground(Color.white);
         setLayout(new FlowLayout(FlowLayout.LEFT));
         // Default formula; with the weights below it evaluates to about 632.5514 g/mol, as traced
         // at the final sums.
         tfa = new TextField("(NH4)4Ce(SO4)4*2H2O",38);
         controla = new TextField("",26);
         Button but1=new Button("Calculation");
         Button but2=new Button("Clear Values");
         
         lbl2 = new Label("Molecular formula : ");
         add(lbl2);
         add(tfa);
         add(controla);
         // Trailing spaces make the label wider than its text.
         vuoto1=new Label("Copyright Example Labs, 1998-99."+
                      "                                                                         ");
         add(vuoto1);

         add(but1);
         add(but2);
         repaint();
      } 

      public void start(){  
          msg1="";
          msg2="";
          f1=new Font("TimesRoman",Font.BOLD,12);
          setFont(f1);
          repaint();  
      }

      /**
       * Uses the old AWT event model, where arg is the pressed button's label, so dispatch is by
       * label text. Returning true marks the event handled; false leaves non-button events to
       * default handling.
       */
      public boolean action(Event ev,Object arg){
	 if(ev.target instanceof Button) {
         // elem and mw are indexed 1 to 103, so elem[i] pairs a symbol with its weight mw[i];
         // index 0 is unused. Every table is a local, rebuilt on each button press.
         double mw[] = new double[104];
         String elem[] = new String[104];
         String special[] = new String[29];
         // car holds one character per cell from index 1 and is reused by each later scan. aprip
         // and chiudip hold the 1-based positions of each '(' and ')', pip the text of each group
         // and coef its multiplier, all indexed by group number from 1.
         String car[] = new String[1001];
         String pip[] = new String[101];
         int aprip[] = new int[101];
         int chiudip[] = new int[101];
         int coef[] = new int[101];
         String crystal = "";
         String numcryst = "";
         String temp1 = "";
         String flag1 = "";
         String partea = "";
         // Flags are strings compared with equals. Once a check sets ErrorCondition to "True", the
         // later loops stop through their loop conditions and the output becomes an error message.
         String ErrorCondition = "False";
         String Controlstring = "";
         String teststr1 = "";
         String teststr2 = "";
         // digit[0] and digit[1] record whether the first and second characters after a symbol or
         // ')' are digits, which gives a count of one or two digits.
         String digit[] = {"False","False",   };
         int numelem = 103;
         int j = 0;
         int k = 0;
         int l = 0;
         int coe = 0;
         int countera = 0;
         int counterb = 0;
         double valnumcryst = 0.00;
         double sum = 0.00;
         double sumcryst = 0.00;
         double sum1 = 0.00;
     
         //Standard Atomic Weights, using 12C=12.00000
         elem[  1]="H" ;  
         elem[  2]="He";  
         elem[  3]="Li";  
         elem[  4]="Be";  
         elem[  5]="B" ;
         elem[  6]="C" ;  
         elem[  7]="N" ; 
         elem[  8]="O" ;  
         elem[  9]="F" ;  
         elem[ 10]="Ne";  
         elem[ 11]="Na"; 
         elem[ 12]="Mg";
         elem[ 13]="Al";  
         elem[ 14]="Si";  
         elem[ 15]="P" ;
         elem[ 16]="S" ;    
         elem[ 17]="Cl" ;
         elem[ 18]="Ar";
         elem[ 19]="K" ;   
         elem[ 20]="Ca";  
         elem[ 21]="Sc";
         elem[ 22]="Ti";       
         elem[ 23]="V" ;
         elem[ 24]="Cr";
         elem[ 25]="Mn";
         elem[ 26]="Fe";       
         elem[ 27]="Co";
         elem[ 28]="Ni";
         elem[ 29]="Cu"; 
         elem[ 30]="Zn"; 
         elem[ 31]="Ga"; 
         elem[ 32]="Ge";
         elem[ 33]="As";
         elem[ 34]="Se";
         elem[ 35]="Br"; 
         elem[ 36]="Kr";
         elem[ 37]="Rb";  
         elem[ 38]="Sr";  
         elem[ 39]="Y" ;
         elem[ 40]="Zr";  
         elem[ 41]="Nb";  
         elem[ 42]="Mo";  
         elem[ 43]="Tc";  
         elem[ 44]="Ru";  
         elem[ 45]="Rh";  
         elem[ 46]="Pd";  
         elem[ 47]="Ag";  
         elem[ 48]="Cd";  
         elem[ 49]="In";  
         elem[ 50]="Sn";  
         elem[ 51]="Sb";  
         elem[ 52]="Te";  
         elem[ 53]="I" ;
         elem[ 54]="Xe";  
         elem[ 55]="Cs";  
         elem[ 56]="Ba";  
         elem[ 57]="La";  
         elem[ 58]="Ce";
         elem[ 59]="Pr";  
         elem[ 60]="Nd";  
         elem[ 61]="Pm";  
         elem[ 62]="Sm";  
         elem[ 63]="Eu";  
         elem[ 64]="Gd";  
         elem[ 65]="Tb";  
         elem[ 66]="Dy";  
         elem[ 67]="Ho";
         elem[ 68]="Er";
         elem[ 69]="Tm";  
         elem[ 70]="Yb";  
         elem[ 71]="Lu";  
         elem[ 72]="Hf";  
         elem[ 73]="Ta";
         elem[ 74]="W" ;
         elem[ 75]="Re";
         elem[ 76]="Os";  
         elem[ 77]="Ir";
         elem[ 78]="Pt";  
         elem[ 79]="Au";
         elem[ 80]="Hg";
         elem[ 81]="Tl";  
         elem[ 82]="Pb";
         elem[ 83]="Bi";  
         elem[ 84]="Po";  
         elem[ 85]="At";  
         elem[ 86]="Rn";  
         elem[ 87]="Fr";  
         elem[ 88]="Ra";  
         elem[ 89]="Ac";  
         elem[ 90]="Th";  
         elem[ 91]="Pa"; 
         elem[ 92]="U" ;
         elem[ 93]="Np"; 
         elem[ 94]="Pu";  
         elem[ 95]="Am";  
         elem[ 96]="Cm";  
         elem[ 97]="Bk";  
         elem[ 98]="Cf";  
         elem[ 99]="Es";  
         elem[100]="Fm";  
         elem[101]="Md";  
         elem[102]="No";  
         elem[103]="Lw";  
    
	    mw[  1]=  1.00797 ;
        mw[  2]=  4.00260 ;
        mw[  3]=  6.939   ;   
        mw[  4]=  9.01220 ;
        mw[  5]= 10.811   ;
        mw[  6]= 12.01115 ;
        mw[  7]= 14.00670 ;
        mw[  8]= 15.99940 ;
        mw[  9]= 18.99840 ;
        mw[ 10]= 20.183   ;
        mw[ 11]= 22.98980 ;
        mw[ 12]= 24.31200 ;
        mw[ 13]= 26.98150 ;   
        mw[ 14]= 28.08600 ;
        mw[ 15]= 30.97380 ;
        mw[ 16]= 32.06400 ;
        mw[ 17]= 35.453   ;
        mw[ 18]= 39.948   ;
        mw[ 19]= 39.10200 ;
        mw[ 20]= 40.08000 ;
        mw[ 21]= 44.95600 ;
        mw[ 22]= 47.9     ; 
        mw[ 23]= 50.94200 ;   
        mw[ 24]= 51.99600 ;
        mw[ 25]= 54.93810 ;
        mw[ 26]= 55.84700 ;
        mw[ 27]= 58.93320 ;
        mw[ 28]= 58.71    ;
        mw[ 29]= 63.54    ; 
        mw[ 30]= 65.37    ; 
        mw[ 31]= 69.72    ;
        mw[ 32]= 72.59    ;
        mw[ 33]= 74.92160 ;
        mw[ 34]= 78.96    ;
        mw[ 35]= 79.904   ;
        mw[ 36]= 83.8     ;
        mw[ 37]= 85.47    ;
        mw[ 38]= 87.62	 ;
        mw[ 39]= 88.905   ;  
        mw[ 40]= 91.22	 ; 
        mw[ 41]= 92.90600 ;   
        mw[ 42]= 95.94    ;
        mw[ 43]= 99.      ;
        mw[ 44]=101.07	 ;
        mw[ 45]=102.90500 ;  
        mw[ 46]=106.4	 ;
        mw[ 47]=107.86800 ;  
        mw[ 48]=112.4	 ;
        mw[ 49]=114.82    ;
        mw[ 50]=118.69	 ;
        mw[ 51]=121.75    ;
        mw[ 52]=127.6	 ;
        mw[ 53]=126.90440 ;
        mw[ 54]=131.3	 ;   
        mw[ 55]=132.90500 ;
        mw[ 56]=137.34	 ;
        mw[ 57]=138.91    ;
        mw[ 58]=140.12	 ;
        mw[ 59]=140.90700 ;    
        mw[ 60]=144.24	 ;
        mw[ 61]=145.0     ;
        mw[ 62]=150.35	 ;
        mw[ 63]=151.96    ;
        mw[ 64]=157.25	 ;
        mw[ 65]=158.92400 ;
        mw[ 66]=162.5	 ;
        mw[ 67]=164.93    ;
        mw[ 68]=167.26	 ;
        mw[ 69]=168.93400 ;    
        mw[ 70]=173.04	 ;
        mw[ 71]=174.97    ;
        mw[ 72]=178.49	 ;
        mw[ 73]=180.948   ;
        mw[ 74]=183.85	 ;   
        mw[ 75]=186.2	 ;
        mw[ 76]=190.2	 ;
        mw[ 77]=192.2	 ;
        mw[ 78]=195.09    ;
        mw[ 79]=196.96700 ;
        mw[ 80]=200.59	 ;
        mw[ 81]=204.37    ;
        mw[ 82]=207.19	 ;
        mw[ 83]=208.98    ;
        mw[ 84]=210.      ; 
        mw[ 85]=210.      ;
        mw[ 86]=222.      ;
        mw[ 87]=223.      ;   
        mw[ 88]=226.      ;
        mw[ 89]=227.      ;
        mw[ 90]=232.038   ;
        mw[ 91]=231.      ;
        mw[ 92]=238.03    ; 
        mw[ 93]=237.      ;
        mw[ 94]=242.      ;
        mw[ 95]=243.      ; 
        mw[ 96]=247.      ;
        mw[ 97]=249.      ;
        mw[ 98]=251.      ;
        mw[ 99]=254.      ;    
        mw[100]=253.      ;
        mw[101]=256.      ;
        mw[102]=254.      ;
        mw[103]=257.      ;                                                                                                                 
         
	 // Characters rejected anywhere in the formula; '*', '(' and ')' are not in the list because
	 // they are handled separately.
	 special[ 0]="~";
	 special[ 1]="!";
         special[ 2]="@";
         special[ 3]="#";
         special[ 4]="$";
         special[ 5]="%";
         special[ 6]="^";
         special[ 7]="&";
         special[ 8]="_";
         special[ 9]="+";
         special[10]="|";
         special[11]="\\";
         special[12]="[";
         special[13]="]";
         special[14]="{";
         special[15]="}";
         special[16]="<";
         special[17]=">";
         special[18]="?";
         special[19]="/";
         special[20]=",";
         special[21]=".";
         special[22]=":"; 
         special[23]=";";
         special[24]="'";
         special[25]="\"";
         special[26]="-";
         special[27]="=";
         special[28]="`";
         
         if(arg.equals("Calculation")){
         controla.setText("");
         String s = tfa.getText();
         s = s.trim();
         // Flags input longer than the 1000 characters that car has cells for.
         if(s.length()>1000){
         ErrorCondition="True";
         }
         
         //Checking for crystalline water and control characters
         for(j=1;j<=s.length();j++){
             car[j] = s.substring(j-1,j);
             
             // The text was trimmed, so any remaining space lies inside the formula and counts as
             // an error.
             if(" ".equals(car[j])){
             ErrorCondition = "True";
             }
             
             if("*".equals(car[j])){
             // Everything after the first '*' is the water part. In "(NH4)4Ce(SO4)4*2H2O" the '*'
             // is at position 15, so crystal becomes "2H2O".
             crystal = s.substring(j,s.length());
             // A water part with no count before "H2O" (a lone '*', "2H", "xH2O") is an error.
             try{
             if(crystal.equals("H2O")){
             numcryst = "1";
             }else{
             // Drops the last three characters and takes what precedes them as the count: "2H2O"
             // gives "2".
             numcryst = crystal.substring(0,crystal.length()-3);
             }
             valnumcryst = Double.valueOf(numcryst).doubleValue();
             }catch(RuntimeException e){
             ErrorCondition = "True";
             }
             // Each water weighs 2*1.00797+15.9994 = 18.01534, so a count of 2 adds 36.03068.
             sumcryst = (valnumcryst*((mw[1]*2.00) + mw[8]));
             temp1 = String.valueOf(sumcryst);
             
             // Removes the '*' and the water part. The loop bound uses the new, shorter length, so
             // scanning ends here and no later '*' is examined.
             s = s.substring(0,s.length()-crystal.length()-1);
             }
         }
         
         //Checking for impossible indices (not bigger than 99)
         for(j=100;j<=999;j++){
            temp1 = String.valueOf(j);
            if(s.indexOf(temp1)!=-1){
            ErrorCondition="True";
            break;
            }
         }
         
         // Two padding spaces keep the lookahead inside the string when a symbol or ')' ends the
         // formula. That lookahead reaches up to three characters past a symbol's first letter and
         // two past a ')'.
         s = s+"  ";
         // Re-splits the padded text so that each cell of car matches the positions stored in
         // aprip and chiudip.
         for(j=1;j<=s.length();j++){
            car[j] = s.substring(j-1,j);
            for(int n=0;n<=28;n++){
            if(special[n].equals(car[j])){
            ErrorCondition="True";
            break;
            }
            }
            
            // For the default formula, '(' is found at 1 and 9 and ')' at 5 and 13, which gives
            // Controlstring "apchapch".
            if("(".equals(car[j])){
            countera = countera+1;
            aprip[countera] = j;
            Controlstring = Controlstring + "ap";
            }
            
            if(")".equals(car[j])){
            counterb = counterb+1;
            chiudip[counterb] = j;
            Controlstring = Controlstring + "ch";
            }
            
            // Caps the number of groups at 100, the highest index the group arrays hold.
            if(countera>100 || counterb>100){
            ErrorCondition="True";
            }
         }
         
         
         // Controlstring must repeat "apch", so brackets cannot nest and each '(' must close
         // before the next opens: "((" gives "apap", and an unclosed '(', an extra ')' or a ')'
         // before its '(' break the pattern too. The check comes before any group is cut out.
         if(Controlstring.matches("(apch)*")==false){
         ErrorCondition="True";
         }
         
         //Extracting bracketed groups and their coefficients
         for(l=1;l<=countera && ErrorCondition.equals("True")==false;l++){
              
              // Takes the text strictly between the brackets. As a 0-based index, aprip[l] points
              // at the character after '(', and the end index equals chiudip[l]-1, the 0-based
              // index of ')'. "(NH4)" at positions 1..5 gives substring(1,4) = "NH4".
              pip[l] = s.substring(aprip[l],aprip[l]+(chiudip[l]-aprip[l])-1);  
              digit[0] = "False";
              digit[1] = "False";
              
              for(k=0;k<=9;k++){
              temp1 = String.valueOf(k);
              temp1 = temp1.trim();
              // As a 0-based index, chiudip[l] points at the character right after ')'; the next
              // loop checks the one after that.
              if((temp1.equals(s.substring(chiudip[l],chiudip[l]+1))==true)){
              digit[0] = "True";
              break;
              }                                                 
              }
              
              for(k=0;k<=9;k++){
              temp1 = String.valueOf(k);
              temp1 = temp1.trim();
              if((temp1.equals(s.substring(chiudip[l]+1,chiudip[l]+2))==true)){
              digit[1] = "True";
              break;
              }                                                 
              }
              
              // Two digits after ')' form a coefficient up to 99, and one digit forms a
              // coefficient of 0 to 9. "(NH4)4Ce" yields 4 because 'C' is not a digit.
              if(digit[0].equals("True") && digit[1].equals("True")){
              temp1 = s.substring(chiudip[l],chiudip[l]+2);
              coef[l] = Integer.parseInt(temp1);
              } 
              
              if(digit[0].equals("True") && digit[1].equals("False")){
              temp1 = s.substring(chiudip[l],chiudip[l]+1);
              coef[l] = Integer.parseInt(temp1);
              }    
              
              // -1 marks a group with no coefficient right after ')', even when a symbol and a digit
              // follow. The cut below then removes nothing past ')', and the value is later
              // replaced by 1.
              if(digit[0].equals("False")){
              coef[l] = -1;
              }  
         }
        
         //Cutting non-useful parts from the complete formula
         for(j=1;j<=s.length() && ErrorCondition.equals("True")==false;j++){ 
              for(l=1;l<=countera;l++){
              temp1 = String.valueOf(coef[l]);
              temp1 = temp1.trim();
              if(coef[l]==-1){
              temp1 = "";
              }
              
              // Blanks the span from '(' through ')' plus as many characters as the coefficient
              // has digits. For the default formula this clears positions 1-6 and 9-14.
              if((j>=aprip[l] && j<=chiudip[l]+temp1.length())){
              car[j] = "";
              }
              }
         }
         
         
         // Joins the characters that were not blanked into the text outside all groups. For the
         // default formula that is "Ce" plus the padding, which is weighed as group 0 with
         // coefficient 1.
         for(j=1;j<=s.length() && ErrorCondition.equals("True")==false;j++){
         partea = partea+car[j];  
         }
         pip[0] = partea;
         coef[0] = 1;
         
         for(l=1;l<=countera && ErrorCondition.equals("True")==false;l++){
         
         // A group with no coefficient is counted once.
         if(coef[l]==-1){ 
         coef[l] = 1;
         }
         
         }
         
         // Weighs group 0 (the outside text) and then each bracketed group separately, adding sum
         // times that group's coefficient into sum1.
         for(int m=0;m<=countera && ErrorCondition.equals("True")==false;m++){
         s = pip[m];
         // Pads again so that the lookahead at j+1 to j+3 reads spaces when a symbol ends the
         // group.
         s = s+"  ";  
         sum = 0.000000000000000;
         flag1 = "";
         
         for(j=1;j<=s.length();j++){
           car[j] = s.substring(j-1,j);                    
         }            
         //Calculating the molar mass (excluding the crystalline water)
         
         for(j=1;j<=s.length();j++ ){
                     
           flag1 = "";                          
             
           for(l=1;l<=numelem;l++){
           // The two-character match is tried first, so "Co" is cobalt while "CO" falls through to
           // carbon and then oxygen; equals is case-sensitive.
           temp1  = car[j]+car[j+1]; 
             
             if(temp1.equals(elem[l])==true){
             teststr1 = "S";
             flag1 = "OK";
             digit[0] = "False";
             digit[1] = "False";
             coe = 0;
             
             // For a two-letter symbol, digits are looked for after both letters, at j+2 and j+3.
             for(k=0;k<=9;k++){
             temp1 = String.valueOf(k);
             temp1 = temp1.trim();
             if((temp1.equals(car[j+2])==true)){
             digit[0] = "True";
             break;
             }                                                 
             }
             
             for(k=0;k<=9;k++){
             temp1 = String.valueOf(k);
             temp1 = temp1.trim();
             if((temp1.equals(car[j+3])==true)){
             digit[1] = "True";
             break;
             }                                                 
             }
             
             if(digit[0].equals("True") && digit[1].equals("True")){
             temp1 = car[j+2]+car[j+3];
             coe = Integer.parseInt(temp1);
             } 
              
             if(digit[0].equals("True") && digit[1].equals("False")){
             temp1 = car[j+2];
             coe = Integer.parseInt(temp1);
             } 
              
             // When no digit follows, coe stays 0 and the symbol counts as one atom: in "NH4", N
             // gets 1 and H gets 4.
             if(coe==0){
             coe=1;
             }      
             
             sum=sum+(coe*mw[l]); 
             // Skips the symbol's second letter. The digits that follow are visited by the loop as
             // ordinary characters and pass the strange-character test below.
             j=j+1;    
             break;
             }
             // Reached only when this element did not match, so a full miss leaves teststr1 as
             // "N"; a match breaks out first and leaves "S".
             teststr1 = "N";
           }

           // Falls back to a one-letter symbol only when no two-letter symbol matched at j.
           if(flag1 != "OK"){
           
                for(l=1;l<=numelem;l++){ 
                temp1 = car[j];
                if(temp1.equals(elem[l])==true){
                teststr2 = "S";
                flag1 = "XX"; 
                digit[0] = "False";
                digit[1] = "False";
                coe = 0;
                
                for(k=0;k<=9;k++){
                temp1 = String.valueOf(k);
                temp1 = temp1.trim();
                if((temp1.equals(car[j+1])==true)){
                digit[0] = "True";
                break;
                }                                                 
                }
                
                for(k=0;k<=9;k++){
                temp1 = String.valueOf(k);
                temp1 = temp1.trim();
                if((temp1.equals(car[j+2])==true)){
                digit[1] = "True";
                break;
                }                                                 
                }
                
                if(digit[0].equals("True") && digit[1].equals("True")){
                temp1 = car[j+1]+car[j+2];
                coe = Integer.parseInt(temp1);
                } 
              
                if(digit[0].equals("True") && digit[1].equals("False")){
                temp1 = car[j+1];
                coe = Integer.parseInt(temp1);
                } 
                
                if(coe==0){
                coe=1;
                }               
             
                sum=sum+(coe*mw[l]); 
                break;
                }
                teststr2 = "N";
                }
           }  
           
           //Testing strange characters
           if( car[j].equals(" ")                          == false   &&
              (car[j].equals("0")                          == false   &&
               car[j].equals("1")                          == false   &&
               car[j].equals("2")                          == false   &&
               car[j].equals("3")                          == false   &&
               car[j].equals("4")                          == false   &&
               car[j].equals("5")                          == false   &&
               car[j].equals("6")                          == false   &&
               car[j].equals("7")                          == false   &&
               car[j].equals("8")                          == false   &&
               car[j].equals("9")                          == false)){
               // A character that is neither a space nor a digit is an error only when both
               // lookups missed. Examples are 'X', or the 'x' in "Cx", since "Cx" is not a symbol
               // and 'x' alone is not one either.
               if((teststr1+teststr2).equals("NN")){
               ErrorCondition="True";
               }
           }else{
               // Digits and spaces are never flagged here.
               teststr1 = "N";
               teststr2 = "S";
           }
           }  
           // For the default formula: Ce 140.12 + (14.0067+4*1.00797)*4 + (32.064+4*15.9994)*4 =
           // 140.12+72.15432+384.2464 = 596.52072.
           sum1 = sum1+(sum*coef[m]);
         }
         
         //Final action, based on "ErrorCondition"
         
         if((ErrorCondition.equals("False")==true)){
         // Adds the water mass: 596.52072+36.03068 = 632.5514 for the default formula.
         // String.valueOf prints the double without rounding.
         temp1 = String.valueOf(sum1+sumcryst);
         controla.setText("Molecular Weight : "+temp1+" g/mol ");   
         }else{
         controla.setText("An error occured...");
         }
         
         return true;
         }
         
         // Empties both fields; no other state carries between presses, since every table is local
         // to action.
         if(arg.equals("Clear Values")){
         tfa.setText("");
         controla.setText("");
         return true;
         }

         // A button with any other label is still reported as handled.
         return true;
         }
         return false;
         }
         
         
         public void paint(Graphics g){
         Color cblu = new Color(  0,  0,255);
         Color cverdea   = new Color(  0,128,128);
         Color cverde2   = new Color( 21,101,  0);
         Color cverde3   = new Color( 32,127,  0);
         Color cred   = new Color(255,  0,  0);
         Color cgiallo   = new Color(255,255,  0);
         Color cviola   = new Color(255,  0,255);
         Color cwhite    = new Color(255,255,255); 
              
         }

}
