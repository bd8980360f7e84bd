package com.calsabex;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancingClient;
import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.route53.AmazonRoute53Client;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sns.AmazonSNSClient;

// Class to manage all of the different AWS client objects.
/**
 * The Class AmazonClientManager.
 */
public class AmazonClientManager 
{
   /**
    * Each client is built on first request from the stored keys and then reused until
    * clearClients() drops it.
    */
   private AmazonS3Client s3Client           = null;
   private AmazonSNSClient snsClient         = null;
   private AmazonEC2Client ec2Client         = null;
   private AmazonRDSClient rdsClient         = null;
   private AmazonRoute53Client r53Client     = null;
   private AmazonCloudFrontClient cfClient   = null;
   private AmazonCloudWatchClient cwClient   = null;
   private AmazonElasticLoadBalancingClient lbClient  	= null;
   
   private String akey;
   private String skey;

   
   /**
    * Instantiates a new amazon client manager.
    *
    * @param accesskey the access key
    * @param secretkey the secret key
    */
   public AmazonClientManager(String accesskey, String secretkey)
   {
	   // The keys are stored as given and are not checked here; they are read only when a client
	   // is first built.
	   akey = accesskey;
	   skey = secretkey;
   }


   /**
    * Cfront.
    *
    * @return the amazon cloud front client
    */
   public AmazonCloudFrontClient cfront() 
   {
      // Created at most once per clearClients() cycle, so later calls share this instance and its
      // settings.
      if ( cfClient == null ) {
    	  cfClient = new AmazonCloudFrontClient( credentials(), config() );
      }
      return cfClient;
   }
   
   // Gets a CloudWatch client.  Will create one if it does not exist.

   /**
    * Cw.
    *
    * @return the amazon cloud watch client
    */
   public AmazonCloudWatchClient cw() {
      if ( cwClient == null ) {
    	  cwClient = new AmazonCloudWatchClient( credentials(), config() );
 
      }
      return cwClient;
   }

   // Gets an S3 client.  Will create one if it does not exist.

   /**
    * S3.
    *
    * @return the amazon s3 client
    */
   public AmazonS3Client s3() {
      if ( s3Client == null ) {
    	  s3Client = new AmazonS3Client( credentials(), config() );
      }
      return s3Client;
   }

   // Gets an SNS client.  Will create one if it does not exist.

   /**
    * Sns.
    *
    * @return the amazon sns client
    */
   public AmazonSNSClient sns() {
      if ( snsClient == null ) {
    	  snsClient = new AmazonSNSClient( credentials(), config() );
      }
      return snsClient;
   }

   // Gets an EC2 client.  Will create one if it does not exist.

   /**
    * Ec2.
    *
    * @return the amazon ec2 client
    */
   public AmazonEC2Client ec2() {
      if ( ec2Client == null ) {
    	  ec2Client = new AmazonEC2Client( credentials(), config() );
      }
      return ec2Client;
   }

   // Gets an RDS client.  Will create one if it does not exist.

   /**
    * Rds.
    *
    * @return the amazon rds client
    */
   public AmazonRDSClient rds() {
      if ( rdsClient == null ) {
    	  rdsClient = new AmazonRDSClient( credentials(), config() );
      }
      return rdsClient;
   }

   // Gets an Route53 client.  Will create one if it does not exist.

   /**
    * R53.
    *
    * @return the amazon route53 client
    */
   public AmazonRoute53Client r53() {
      if ( r53Client == null ) {
    	  r53Client = new AmazonRoute53Client( credentials(), config() );
      }
      return r53Client;
   }

   // Gets an Elastic Load Balancing client.  Will create one if it does not exist.
   public AmazonElasticLoadBalancingClient lb() {
	      if ( lbClient == null ) {
	    	  lbClient = new AmazonElasticLoadBalancingClient( credentials(), config() );
	      }
	      return lbClient;
	   }
   // With the standard http.proxyHost / http.proxyPort properties set, clients speak HTTP through
   // that proxy; without them the default configuration is used.
   private ClientConfiguration config() {
      ClientConfiguration config = new ClientConfiguration();
      String host = System.getProperty("http.proxyHost");
      if ( host != null ) {
         config.setProxyHost(host);
         config.setProxyPort(Integer.parseInt(System.getProperty("http.proxyPort", "80")));
         config.setProtocol(Protocol.HTTP);
      }
      return config;
   }

   // Always reports that credentials are available.
   /**
    * Checks for credentials.
    *
    * @return true
    */
   public boolean hasCredentials() {
     return true;
   }

   // Builds credentials from the stored access and secret keys.

   /**
    * Credentials.
    *
    * @return the aWS credentials
    */
   public AWSCredentials credentials() 
   {
	  // Returns a new credentials object on every call; nothing here contacts the service, so
	  // wrong keys surface only when a client is used.
      return new BasicAWSCredentials( akey, skey );
   }

   // Clears all of the client objects.

   /**
    * Clear clients.
    */
   public void clearClients() {
      // Only drops the references. Since the keys never change after construction, the next getter
      // call builds a fresh client with the same keys.
      s3Client = null;
      snsClient = null;
      ec2Client = null;
      rdsClient = null;
      r53Client = null;
      cfClient = null;
      cwClient = null;
      lbClient = null;
      
   }
}
