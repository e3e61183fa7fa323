package oracle.forms.servlet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.forms.registry.MessageManager;

public class FormsServlet extends HttpServlet
{
    String                  mbaseHTMLJinitiator;
    String                  mbaseHTMLie;
    String                  mbaseHTML;
    String                  mcfgFile;
    MessageManager          mMsgManager;
    ThreadLocal<String>     mError = new ThreadLocal<String>(); // To hook up with metrics server, per request
    Locale                  mLoc;

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
        ConfigFileParser cfp = null;
        String baseHTML = null;
        response.setContentType("text/html");
        PrintWriter output = response.getWriter();

        String agent = request.getHeader("user-agent");
        if(agent == null)
        {
            agent = "";
        }

        // reset error string
        mError.set(null);

        ///////////////////////////////////////////////////////////
        // get config file
        ///////////////////////////////////////////////////////////

        try
        {
            if (mcfgFile != null)
                cfp = new ConfigFileParser(mcfgFile);
        } catch (FileNotFoundException fileExc) {
            cfp = null;
        }

        if (cfp != null)
        {
            int parseResult = cfp.populateVector();

            if(parseResult != 0)
            {
                // parser error
                throw new ServletException(mMsgManager.getMessage("BADPRS", mLoc, new Integer(parseResult), null, null));
            }
        }
        else
        {
            // config file not there
            throw new ServletException (mMsgManager.getMessage("BADCFG", mLoc));
        }

        ///////////////////////////////////////////////////////////
        // figure out which browser/os is used to decide base html
        ///////////////////////////////////////////////////////////

        String config = request.getParameter("config");
        if(config == null)
        {
            config = "default";
        }

        String cfgValue = getValue(cfp,config,"ie50");
        boolean configuredIE = false;
        if(cfgValue != null)
        {
            configuredIE = (agent.indexOf("MSIE 5") != -1
                            && cfgValue.equals("native"));
        }

        if(agent.indexOf("Win") != -1)
        {
            if(configuredIE)
            {
                if (!config.equals("default"))
                {
                    baseHTML = cfp.getCfgValue(config, "basehtmlie");
                }

                // get system default ie html file
                if((baseHTML == null)||(baseHTML.equals("")))
                {
                    baseHTML = mbaseHTMLie;
                }
            }
            else
            {
                if (!config.equals("default"))
                {
                    baseHTML = cfp.getCfgValue(config,
                                               "basehtmljinitiator");
                }

                // get system default jinitiator html file
                if((baseHTML == null)||(baseHTML.equals("")))
                {
                    baseHTML = mbaseHTMLJinitiator;
                }
            }

            // If configured basehtml (as jinit or ie) is not found,
            // try to get the configured basehtml.
            if((baseHTML == null)||(baseHTML.equals("")))
            {
                if (!config.equals("default"))
                {
                    baseHTML = cfp.getCfgValue(config,"basehtml");
                }
                // last resort -- get system default basehtml or fail
                if((baseHTML == null)||(baseHTML.equals("")))
                {
                    baseHTML = mbaseHTML;
                }
            }
        }
        else // not Windows
        {
            if (!config.equals("default"))
            {
                baseHTML = cfp.getCfgValue(config,"basehtml");
            }
            // last resort -- get system default basehtml or fail
            if((baseHTML == null)||(baseHTML.equals("")))
            {
                baseHTML = mbaseHTML;
            }
        }

        ///////////////////////////////////////////////////////////
        // get delimiter
        ///////////////////////////////////////////////////////////
        String delimiter = getValue(cfp,config,"htmldelimiter");
        if((delimiter == null)||(delimiter.equals("")))
        {
             delimiter = "%";
        }

        ///////////////////////////////////////////////////////////
        // Now ready to parse the html file
        ///////////////////////////////////////////////////////////
        FileReader basechoiceHTML;
        try
        {
            basechoiceHTML = new FileReader(baseHTML);
        } catch (FileNotFoundException fileExc) {
            throw new ServletException (mMsgManager.getMessage("BADHTML", mLoc));
        }

        BufferedReader br = new BufferedReader(basechoiceHTML);
        String s;

        // Line by line parsing of HTML
        try
        {
            while ((s = br.readLine()) != null)
            {
               if (s.length() != 0)
               {
		   String res = parseLine(s, request, cfp, config, delimiter);
		   output.println(res);
               }
            }
        } catch (IOException ioExc) {
              throw new ServletException(mMsgManager.getMessage("FATAL", mLoc));
        } finally {
            br.close();
        }

        //check possible metric server error.
        //If one occurs and if no page to redirect, send back error message
        //Otherwise redirect
        if (mError.get() != null)
        {
            String sURL = getValue(cfp,config, "MetricsServerErrorURL");
            if (sURL == null || sURL.equals("") )
            {
               throw new ServletException(mError.get());
            }
            else
            {
                response.sendRedirect( sURL );
            }
        }

        output.close();
    }


    public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException
    {
        try{
            doGet(req,resp);
        }
        catch(Exception e)
        {
            throw new ServletException(e.toString());
        }
    }


    public String getLeastLoadedHost(ConfigFileParser cfgFileParser, String config)
    {
        DatagramSocket ds = null;
        String result = null;
        String sHost = getValue(cfgFileParser, config, "MetricsServerHost");
        String sPort = getValue(cfgFileParser, config, "MetricsServerPort");

        //have some default values in case of empty value in parameter file
        if ( (sHost == null) || (sHost.equals("") ))
        {
            sHost = "localhost";
        }

         if ( (sPort == null) || (sPort.equals("") ))
        {
            sPort = "9020";
        }

        try {
            ds = new DatagramSocket();
            InetAddress metricHost = InetAddress.getByName(sHost);

            byte[] buf = new byte[12];
            //MetricsServer protocol packet size is 12
            //return flag=1 means we want reply back to UDP client of
            //Metrics Server
            buf[0] = 0; //System protocol number
            buf[1] = 10; //Size of packet
            buf[2] = 0; //System level
            buf[3] = 3; //Protocol version
            buf[4] = 0; //Packet type is ping
            buf[5] = 0; //No data with the packet
            buf[6] = 0; //No timer implementation
            buf[7] = 0; //burst num (calling a ping)
            buf[8] = 0; //result
            buf[9] = 1; //return result
            buf[10] = 0; //hostsnum -- # of hosts in calling ping
            buf[11] = 0;

            DatagramPacket dp = new DatagramPacket(buf, buf.length, metricHost, Integer.parseInt(sPort));

            //send it onwards
            ds.send(dp);

            //time out for receiving the reply from Metrics server
            ds.setSoTimeout(10);

            //clear buf for next reception of data
            buf = new byte[1000];
            dp = new DatagramPacket(buf, buf.length);

            //receive data/takes string
            ds.receive(dp);
            ds.close();

            byte[] finalHost = new byte[100];

            //Copy the host name (length at byte 17) onto a byte array
            int index = 0;
            for ( index = 18;
                index < (18+buf[17]);
                index++)
            {
                finalHost[index-18] = buf[index];
            }

            //Convert byte stream to string
            result = new String(finalHost, 0, buf[17]);



        }
        catch(SocketException se1){ }
        catch(SecurityException se2){}
        catch(InterruptedIOException iioe){ }
        catch(Exception e){ }
        finally{
            if (ds != null )
            {
                //close ds socket open at beginning of method
                ds.close();
            }
        }


        if ( result == null)
        {
            //no host chosen
            mError.set(mMsgManager.getMessage("NOLB", mLoc, sHost, new Integer(sPort), null));

            //should not wait. just leave it empty. it will go to error screen
            result = "";
        }


        return result;
    }

    public String getServletInfo()
    {
        return "ServletPackage.FormsServlet Information";
    }


    /*
        get a particular variable for the configuration mode
        use the default value if nonespecific could not be found
    */
    private static String getValue(ConfigFileParser cfp, String config,
                                       String cfgName)
    {
        String value = cfp.getCfgValue(config,cfgName);

        if((value == null)&&(!config.equals("default")))
        {
            value = cfp.getCfgValue("default",cfgName);
        }

        if(value == null)
        {
            value = "";
        }

        return value;
    }

    public void init(ServletConfig config)
    throws ServletException
    {
        mcfgFile = config.getInitParameter("configFileName");
        mbaseHTMLJinitiator = config.getInitParameter("baseHTMLJinitiator");
        mbaseHTMLie = config.getInitParameter("baseHTMLie");
        mbaseHTML = config.getInitParameter("baseHTML");

        mMsgManager = new MessageManager("oracle.forms.servlet.LBServletBundle");
        mLoc = Locale.getDefault();

        super.init(config);
    }

    private String parseLine( String line, HttpServletRequest req, ConfigFileParser cfp, String config, String delimiter)
    {
        String toReturn = "";
        int lastPointer = 0;
        int dollarPos = 0;
        int delimPos = 0;

        while ( (dollarPos = line.indexOf(delimiter, lastPointer)) != -1)
        {
            toReturn += line.substring(lastPointer, dollarPos);

            delimPos = line.indexOf(delimiter, dollarPos+1);

            if (delimPos == -1)
            {
                // unmatched delimiter is kept as text
                lastPointer = dollarPos;
                break;
            }

            // Check if dynamic
            String servletHTMLParam = line.substring(dollarPos+1, delimPos);

            // Look for it in request
            String tmp;
            boolean fromRequest = true;

            if  ((tmp = req.getParameter(servletHTMLParam)) == null)
            {
                fromRequest = false;
                // not in request. Get it from from config parm.
                if ( servletHTMLParam.equalsIgnoreCase("leastloadedhost") )
                {
                        tmp = getLeastLoadedHost(cfp, config);
                }
                else
                {
                    tmp = getValue(cfp, config, servletHTMLParam);
                }
            }

            // values taken from the request are plain text in the page
            if (fromRequest)
            {
                tmp = escapeHtml(tmp);
            }
            else
            {
                //recurse the call to this method to parse a config value
                tmp = parseLine( tmp, req, cfp, config, delimiter);
            }

            //add result to toReturn
            toReturn += tmp;
            lastPointer = delimPos + 1;
        }

        toReturn += line.substring(lastPointer);

        return toReturn;
    }

    private static String escapeHtml(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
