/*
 * Reads a semicolon-separated catch file and a species file from one directory and returns one
 * reshaped row per catch record. The header line gives the field count and the index of a named
 * column, and a record may span several physical lines. The first pass stores a weight in rtnV0
 * for each distinct prefix of category columns. It then fills missing weights bottom-up by summing
 * the weights of child prefixes. The second pass re-reads the file, fills empty weight columns
 * from those entries, and writeLine adds category labels, a sort code, the species name and
 * weights.
 */
package fr.lorlerex.common.readfilecatch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Vector;

public class ReadData {
	
	/**
	 * Zero-based index of the first six-column category block, set by getData from its one-based
	 * argument.
	 */
	private int startCateg;
	/**
	 * Index of the header column named by getData's third argument; if the name repeats, the last
	 * index wins, and it stays 0 if the name is absent.
	 */
	private int endCateg;
	
	/**
	 * Rows of species.csv without its header, filled by getSpecies and searched by writeLine.
	 */
	private Vector <String[]> speciesV;
	
	
	
	/**
	 * Arguments are the directory, the one-based first category column and the header name; each
	 * result row is printed joined with ";".
	 */
	public static void main(String _args[]) throws IOException {
		
		ReadData cl = new ReadData();
		for (String[] row : cl.getData(_args[0],Integer.parseInt(_args[1]),_args[2]))
			System.out.println(String.join(";", row));
		
	}

	public ReadData(){}
	public Vector<String[]> getData(String _directory , int _startcateg , String _columname) throws IOException {

	BufferedReader brCatch = new BufferedReader(new InputStreamReader(new FileInputStream(_directory +"/catch.csv"), "utf8"));
	try {
	Vector<String[]> rtnV = new Vector <String[]> ();
	String lineValid="";
	int nbCol=0;
	// nbRow 1 marks the header line; every later line is treated as data.
	nbRow=1;
	startCateg = _startcateg -1;
	endCateg =0; 
	speciesV = getSpecies(_directory);
	String line = brCatch.readLine();
	while (line != null) {
		// A record may span several physical lines; lines are concatenated until the field count
		// matches the header. Trailing empty fields count.
		if(nbRow > 1){
			lineValid+=line;
			String [] tabLine = lineValid.split(";", -1);
			
			if(tabLine.length == nbCol){
				// majcomment keeps the field count but empties field 10, so neither keys nor
				// output carry that field.
				lineValid = majcomment(tabLine);
				
				// With startCateg 12 and endCateg 24, these calls are (30,28), then (18,14) and
				// (24,20), then (11,14) for the total prefix.
				calculPoids(lineValid,endCateg+6,endCateg+4);
				
				for(int i = startCateg+6 ; i <= endCateg ; i=i+6){
					calculPoids(lineValid,i,i-4);
				}
				calculPoids(lineValid,startCateg-1,startCateg+2);
				lineValid="";
			
			}
		}
			else {
				
				String [] struct= line.split(";", -1);
				nbCol=struct.length;
				for(int k = 0 ; k < struct.length ; k++){
					
					if(struct[k].equals(_columname)){
						endCateg=k;
					}
					
				}
			}
		
		
		nbRow++;
		line = brCatch.readLine();
	}
	
	
	
	//Tri suivant nombre de balise
	Collections.sort(rtnV0);
	
	//On encore les categories du bas vers le haut
	for(int i = 0 ; i < rtnV0.size() ; i++){
		
		// compareTo sorts larger bornsup first, so child prefixes are completed before the parents
		// that sum them.
		matchcode _mt = rtnV0.get(i);
		if(_mt.getPoids()==0 || _mt.getBornsup()<startCateg){
		float okpoids=0;
			for(int j = 0 ; j < rtnV0.size() ; j++){
			matchcode _temp = rtnV0.get(j);
			
				// A child is an entry whose key length equals this entry's startbornpoids and
				// whose first bornsup fields equal this key.
				if(_mt.getStartbornpoids()==_temp.getBornsup()){
					String [] tabvalid = _temp.getChaine().split(";");
					String chainevalid="";
					for(int k = 0 ; k < _mt.getBornsup();k++){
						chainevalid+=tabvalid[k]+";";
					}
					if(chainevalid.equals(_mt.getChaine())){
						// At total level, children contribute poidselevcapture instead of their
						// weight.
						if(_mt.getBornsup()<startCateg){
							okpoids+=_temp.getPoidselevcapture();
						}
						else {
							okpoids+=_temp.getPoids();
						}
					}
				}
			}
			if( _mt.getPoids()== 0 || _mt.getBornsup()<startCateg){
			_mt.setPoids(okpoids);
				// Flag 1 marks a derived weight, which writeLine shows in blue italics.
				if(okpoids > 0){_mt.setPoidscalcule(1);}
			}
		rtnV0.setElementAt(_mt, i);
	}
		
	}
	
	//On lit le fichier pour construire le tableau de resultat
	nbRow=1;
	brCatch.close();
	// The reader is reopened to read the rows again now that rtnV0 is complete.
	brCatch = new BufferedReader(new InputStreamReader(new FileInputStream(_directory +"/catch.csv"), "utf8"));

	line = brCatch.readLine();
	lineValid="";
	while (line != null) {
		if(nbRow > 1){
			lineValid+=line;
			String [] tabLine = lineValid.split(";", -1);
			
			if(tabLine.length == nbCol){
				
				lineValid = majcomment(tabLine);
				String [] 	tabLine1 = lineValid.split(";", -1);
				String [] 	tabLine2 = lineValid.split(";", -1);
			
				
			
				// For each block with an empty weight column i+2, the key is the first i+6
				// columns, which matches calculPoids(line, i+6, i+2). The result is stored as
				// "weight#flag", e.g. "3.5#1.0". Lookups read tabLine1, and only tabLine2 is
				// changed.
				for(int i = startCateg ; i < endCateg ; i=i+6){
					if((tabLine1[i+2]).length()==0){
						float [] ret = majpoids(tabLine1,i);
						tabLine2[i+2]=ret[0]+"#"+ret[1];
					}
				}
				// majpoids keys on the first startb+6 columns, so startCateg-7 gives a key of
				// startCateg-1 columns, the same as the total recorded by the last calculPoids call of the
				// first pass.
				float [] rettot =  majpoids(tabLine1,startCateg-7);
				String okchaine = "";
				for(int k = 0 ; k < nbCol ; k++){
					
				okchaine+=tabLine2[k]+";";
					
				}
				// The total becomes an extra last field, so writeLine receives nbCol+1 fields.
				okchaine+=rettot[0];
					rtnV.add(writeLine(okchaine).split(";"));
					
				lineValid="";
			}
		}
		nbRow++;
		line = brCatch.readLine();
	}
	return rtnV;
	} finally {
		brCatch.close();
	}
	}
	
	
	private String writeLine(String _line){
		String [] tabChaine = _line.split(";");
		float poidsref=0;
		float poidselevecapture=0;
		float poidsdercateg=0;
		String categLot = "";
		String order = "";
		String categLotAll = "";
		// Each block uses column val as the label, val+1 as the value, val+2 as "weight#flag",
		// val+3 as an override weight, and val+5 as text shown after the weight.
		for( int val = startCateg ; val < endCateg;val=val+6){
			
			if(tabChaine[val+1].length() > 0){
				if(categLot.length()==0){
				categLot=tabChaine[val];
				categLotAll=tabChaine[val];
				}
				else {
					categLot+=" - "+tabChaine[val];
					categLotAll+=" - "+tabChaine[val];
				}
				if(tabChaine[val].equals("Male")){order+="001";}
				else if(tabChaine[val].equals("Femelle")){order+="002";}
				else {
					// Numeric values give three digits, so 7 becomes 1007 and then "007". "Male"
					// gives 001, "Femelle" gives 002 and an empty value gives 000.
					order+= ((Integer.parseInt(tabChaine[val+1])+1000)+"").substring(1);
				}
			}
			else {order+= "000";}
			
			if(tabChaine[val+2].length()>0){
				String [] p = tabChaine[val+2].split("#");
			
				if(Float.parseFloat(p[0])>0){
					String okajoutcateg = " / "+p[0]+" "+tabChaine[val+5] ;
					if(p.length==2 && p[1].length()>0 && Float.parseFloat(p[1])>0){
						okajoutcateg=" / <font color='blue'><i>"+p[0]+"</i></font> "+tabChaine[val+5] ;
					}
					categLotAll+=okajoutcateg;
					// poidsref ends with the last block that has a positive weight. Column val+3
					// replaces it if positive, and column endCateg+10 scales it if positive. For
					// example, weight 2 with factor 1.5 gives 3.0.
					poidsref=Float.parseFloat(p[0]);
					
					if(tabChaine[val+3].length()>0 && Float.parseFloat(tabChaine[val+3])>0 ){
						poidsref = Float.parseFloat(tabChaine[val+3]);
					}
					
					if(Float.parseFloat( tabChaine[endCateg+10])>0){poidsref*=Float.parseFloat( tabChaine[endCateg+10]);}
					
					// Only the first block sets poidselevecapture, as its weight times column
					// endCateg+10.
					if( startCateg+2 ==  val+2 && Float.parseFloat(p[0]) > 0){
						poidselevecapture = Float.parseFloat(p[0])*Float.parseFloat(tabChaine[endCateg+10]);
					}
					
					poidsdercateg=Float.parseFloat(p[0]);
				}
			}
		}
		
		String listOfString = "";
		// This drops the appended total and the blocks after the first one up to endCateg. The
		// first block's weight loses its "#flag" suffix.
		for(int  okcol = 0 ; okcol < tabChaine.length-1 ; okcol++){
			if(okcol < (startCateg+6) || okcol >= endCateg ){
				//Poids reference suite aux categories : on enleve le detail
				if( (okcol == (startCateg+2) )&& tabChaine[okcol].split("#").length==2){
					listOfString+=tabChaine[okcol].split("#")[0]+";";
				}
				else{
					listOfString+=tabChaine[okcol]+";";
				}
			}
		}
		// categLot follows the trailing ";", so it becomes one field.
		listOfString+=categLot;
		
		
		String species="";
		for(int cpt = 0 ; cpt < speciesV.size();cpt++){
			String [] sp = speciesV.get(cpt);
			// Column 7 is matched against sp[0], and the last matching row wins. The name prefers
			// sp[3], then sp[1], each joined with " - " to sp[2].
			if(sp[0].equals(tabChaine[7])){
				
				if(sp[3].length() > 0) {species=sp[3]+ " - "+ sp[2];}
				else if(sp[1].length() > 0) {species=sp[1]+ " - "+ sp[2];}
				else {species = sp[2];}
				
			}
		}
		
		float ptotal=0;
		if( tabChaine[ tabChaine.length-1].length()> 0 && Float.parseFloat( tabChaine[ tabChaine.length-1])>0){
			ptotal=Float.parseFloat( tabChaine[ tabChaine.length-1]);
		}
		
		listOfString+= ";"+species +";"+order+";"+categLotAll+";"+poidsref+";"+poidselevecapture+";"+poidsdercateg+";"+ptotal;
		
		return listOfString;
		
	}

	
	
	/**
	 * The header is skipped. ";end;" is appended because split(";") drops trailing empty strings,
	 * and the sentinel keeps the empty columns before it indexable.
	 */
	private Vector<String[]> getSpecies(String _directory) throws IOException {
		
		
		BufferedReader brSpecies = new BufferedReader(new InputStreamReader(new FileInputStream(_directory+"/species.csv"), "utf8"));
		
		int i = 1;
		Vector<String []> speciesV = new Vector<String []> ();
		String line = brSpecies.readLine();
		while (line != null) {
			if(i > 1){
				String chaine = line + ";end;";
				speciesV.add(chaine.split(";"));
				
			}
			
			i++;
			line = brSpecies.readLine();
		}
		brSpecies.close();
		
		
		return speciesV;
		
		
	}

	/**
	 * One entry per distinct column prefix. chaine is the prefix with each field followed by ";",
	 * and bornsup is its field count. startbornpoids is the field count of the children summed
	 * into it, and poidselevcapture is the product of columns endCateg+8 and endCateg+9.
	 */
	public  class matchcode implements Comparable{

		private String chaine;

		private float poids;

		private int bornsup;

		private int startbornpoids;
		
		private int poidscalcule;
		
		private float poidselevcapture;

		public matchcode(String _chaine, float _poids,int _numb, int _startbornpoids,float _poidselevcapture) {

			this.chaine = _chaine;
			this.poids = _poids;
			this.bornsup = _numb;
			this.startbornpoids = _startbornpoids;
			this.poidselevcapture = _poidselevcapture;

		}
		public String getChaine() {
			return chaine;
		}

		public void setChaine(String chaine) {
			this.chaine = chaine;
		}

		public float getPoids() {
			return poids;
		}

		public void setPoids(float poids) {
			this.poids = poids;
		}
		
		public int getBornsup() {
			return bornsup;
		}

		public void setBornsup(int bornsup) {
			this.bornsup = bornsup;
		}
		
		// Partie de code pour le tri du vecteur rtnV0
		public int compareTo(Object _other) {
			// The comparison of other against this is reversed, so sorting is descending by
			// bornsup.
			int nombre1 = ((matchcode)_other).getBornsup();
			int nombre2 = this.getBornsup();
			if(nombre1 < nombre2)
			return -1;
			else if (nombre1 == nombre2)
			return 0;
			else
			return 1;
			}

		public int getStartbornpoids() {
			return startbornpoids;
		}

		public void setStartbornpoids(int startbornpoids) {
			this.startbornpoids = startbornpoids;
		}

		public int getPoidscalcule() {
			return poidscalcule;
		}

		public void setPoidscalcule(int poidscalcule) {
			this.poidscalcule = poidscalcule;
		}
		public float getPoidselevcapture() {
			return poidselevcapture;
		}
		public void setPoidselevcapture(float poidselevcapture) {
			this.poidselevcapture = poidselevcapture;
		}
	};
	
	
	/**
	 * This list is shared by both passes: calculPoids fills it, the aggregation completes it, and
	 * majpoids reads it. Keys are unique, and the first row registering a prefix wins.
	 */
	private Vector <matchcode> rtnV0 = new Vector <matchcode> ();

	/**
	 * Physical line counter shared by both passes; it is reset to 1 before each.
	 */
	private int nbRow;
	
	/**
	 * Nothing happens if column _bornepoids-1 is empty. The weight comes from column _bornepoids.
	 * If that column is empty, the children begin at the first later block j whose label is
	 * neither empty nor "NA", with key length j+6.
	 */
	private void calculPoids(String _line,int _bornemax,int _bornepoids){

		float totp = 0;
		
		String cstlistOfString = "";
		String [] struct	= _line.split(";", -1);
		if(struct[_bornepoids-1].length()>0 ){
			
			cstlistOfString="";
			
			for(int k = 0 ; k < _bornemax ; k++){
				
				cstlistOfString+=struct[k]+";";
			}
			int startbornpoids=0;
			if(struct[_bornepoids].length()<= 0){
				
					for(int j = _bornemax ; j < endCateg+6 ; j=j+6){
						if(struct[j].length()>0 && !struct[j].equals("NA")){
							startbornpoids=j+6;
							break;			
					}
				}
			}
			else{totp=Float.parseFloat(struct[_bornepoids]);}
			if(_bornemax<startCateg){
				// For the total prefix, such as key length 11, the children are the first category
				// prefixes of length 18.
				startbornpoids=_bornemax+7;
			}
			// Both columns must parse as floats, otherwise NumberFormatException ends getData.
			float poidselevcapt = Float.parseFloat(struct[endCateg+8])*Float.parseFloat(struct[endCateg+9]);
			matchcode _matchcode = new matchcode(cstlistOfString,totp,_bornemax,startbornpoids,poidselevcapt);
			
			int pres=-1;
			for(int i = 0 ; i < rtnV0.size() ; i++){
				matchcode _mt = rtnV0.get(i);
				if(_mt.getChaine().equals(_matchcode.getChaine())){
					pres=i;
					break;
				}
			}
			if(pres==-1){
				rtnV0.add(_matchcode);
			}
		}
		
	}
	
	
	/**
	 * Returns {weight, flag} of the entry keyed by the first _startb+6 columns with a positive
	 * weight, or {0,0} when there is none.
	 */
	private float [] majpoids(String [] _tabline , int _startb){
		String chainevalid = "";
		float [] ret = {0,0};
		
		for(int k = 0 ; k <_startb+6;k++){
			chainevalid+=_tabline[k]+";";
		}

		for(int j = 0 ; j < rtnV0.size() ; j++){
		matchcode _temp = rtnV0.get(j);
			
			if(_temp.getChaine().equals(chainevalid) && _temp.getPoids() > 0){
				
				ret[0] = _temp.getPoids();
				ret[1] = _temp.getPoidscalcule();
				break;
				
			}
		}
		return ret;
		
	}
	
	

	/**
	 * Rejoins the fields with ";" and leaves field 10 empty, so 12 fields in gives 12 fields out.
	 */
	private String majcomment(String[] _tab){
		String oklineValid="";
		for(int index = 0 ; index < _tab.length ; index++){
			if(index==0){
				oklineValid=_tab[index];
			}
			else if(index==10){
				oklineValid+=";";
			}
			else{
				oklineValid+=";"+_tab[index];
			}
		}
		return oklineValid;
	}
	
	
	

}
