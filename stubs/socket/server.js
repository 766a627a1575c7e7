// Stand-in for the app's socket server, which can't be had here: it hands on to the socket.io package.
// A client joins the room of its domain ("join"); what is posted to /send?domain=D (the body), or
// emitted by a client as "message" with {domain, data}, goes to every client of that domain as "message".
// Start: node stubs/socket/server.js [PORT] [PATH]   (port 3000 and path /socket.io unless given; loopback only)
const http = require("http");
const { Server } = require("socket.io");

const port = Number(process.argv[2] || 3000);
const path = process.argv[3] || "/socket.io";

const server = http.createServer((req, res) => {
    const url = new URL(req.url, "http://localhost");
    if (req.method !== "POST" || url.pathname !== "/send" || !url.searchParams.get("domain")) {
        res.writeHead(404).end("not found\n");
        return;
    }
    let body = "";
    req.on("data", (chunk) => { body += chunk; });
    req.on("end", () => {
        const domain = url.searchParams.get("domain");
        io.to(domain).emit("message", body);
        console.log(`sent to ${domain}: ${body}`);
        res.writeHead(200).end("sent\n");
    });
});

const io = new Server(server, { path });

io.on("connection", (socket) => {
    console.log(`connected ${socket.id}`);
    socket.on("join", (domain) => {
        socket.join(domain);
        console.log(`${socket.id} joined ${domain}`);
    });
    socket.on("message", (message) => {
        if (message && message.domain) {
            io.to(message.domain).emit("message", message.data);
        }
    });
    socket.on("disconnect", () => console.log(`disconnected ${socket.id}`));
});

server.listen(port, "127.0.0.1", () => console.log(`socket server on http://127.0.0.1:${port}${path}`));
